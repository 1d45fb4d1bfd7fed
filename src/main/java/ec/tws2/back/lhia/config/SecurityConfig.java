package ec.tws2.back.lhia.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Stand-in for the sign-in service: two users in memory, checked with HTTP Basic. The controllers'
 * PreAuthorize roles are enforced; CORS follows their CrossOrigin.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.csrf().disable().cors().and().httpBasic().and().authorizeRequests().anyRequest().authenticated();
        return http.build();
    }

    @Bean
    public InMemoryUserDetailsManager usuarios(@Value("${lhia.user.password}") String userPassword,
            @Value("${lhia.admin.password}") String adminPassword) {
        return new InMemoryUserDetailsManager(
                User.withUsername("user").password("{noop}" + userPassword).roles("user").build(),
                User.withUsername("admin").password("{noop}" + adminPassword).roles("admin", "user").build());
    }
}
