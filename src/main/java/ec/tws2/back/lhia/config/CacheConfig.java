/*
 * Turns on Spring caching and registers an in-memory cache manager that holds the five named
 * caches used by the DAO findAll methods.
 */
package ec.tws2.back.lhia.config;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@EnableCaching
@Configuration
public class CacheConfig {
    @Bean
    public CacheManager getCache() {
        // Because the names are fixed here, the manager does not create caches on demand, so a
        // @Cacheable that names any other cache fails when it is called.
        return new ConcurrentMapCacheManager("promptsLar", "promptsMot", "promptsVeh", "prompts", "promptsFy");
    }
}
