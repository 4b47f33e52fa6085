/*
 * Starts the Spring Boot application by handing the command-line arguments to
 * SpringApplication.run, and @EnableScheduling turns on processing of scheduled methods in the
 * resulting context.
 */
package com.veltelin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

@SpringBootApplication
@Configuration
@Component
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}
