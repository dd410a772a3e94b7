/*
 * Dubbo provider that answers with its own server.port, so a caller of /dubbo can see which
 * instance was chosen.
 */
package com.calnevel.cloud.example;

import org.apache.dubbo.config.annotation.Service;
import org.springframework.beans.factory.annotation.Value;

@Service
public class ExampleServiceImpl implements ExampleService {

    @Value("${server.port}")
    private int port;

    @Override
    public int port() {
        return port;
    }
}
