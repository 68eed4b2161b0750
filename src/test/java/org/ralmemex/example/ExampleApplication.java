package org.ralmemex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example application: loads the web module through its auto-configuration alone. Started by
 * {@code mvn -B spring-boot:test-run}.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // Component scanning covers only this package, so the web module's beans must come from
        // its auto-configuration.
        SpringApplication.run(ExampleApplication.class, args);
    }
}
