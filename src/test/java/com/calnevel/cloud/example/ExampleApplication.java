/*
 * Starts the example service. ServerApplication's argsHandle processes the arguments first, then
 * Spring Boot runs with config name "example", which replaces the default "application" name in
 * the config files it reads.
 */
package com.calnevel.cloud.example;

import com.calnevel.cloud.ServerApplication;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Example application using the library; its settings are in example.yml.
 */
@SpringBootApplication
@EnableDiscoveryClient
@EnableFeignClients
public class ExampleApplication extends ServerApplication {

    public static void main(String[] args) {
        argsHandle(args);
        new SpringApplicationBuilder(ExampleApplication.class).properties("spring.config.name=example").run(args);
    }
}
