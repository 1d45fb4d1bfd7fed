/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the
 * controllers, repositories and configuration below.
 */
package ec.tws2.back.lhia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LhiaApplication {

	public static void main(String[] args) {
		SpringApplication.run(LhiaApplication.class, args);
	}

}
