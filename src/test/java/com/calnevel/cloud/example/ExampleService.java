package com.calnevel.cloud.example;

/**
 * The example's Dubbo service.
 */
public interface ExampleService {

    /**
     * The HTTP port of the instance that answers.
     */
    int port();
}
