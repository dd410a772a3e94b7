/*
 * Passes the application context to the registry factory, but only when the Alibaba Spring Cloud
 * Dubbo registry factory class can be loaded through the context's class loader. Any exception
 * from the probe or the hand-off is caught and logged at info level, so startup goes on without
 * it.
 */
package com.calnevel.cloud.spring.cloud.dubbo.registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class DayuDubboServiceRegistrationApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {


    private static final Logger log = LoggerFactory.getLogger(DayuDubboServiceRegistrationApplicationContextInitializer.class);


    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        try {
            // 判定是否存在 dubbo的这个 SpringCloudRegistryFactory , 否则不做任何处理
            ClassLoader classLoader = applicationContext.getClassLoader();
            // The loaded class is not used; the call only acts as a presence check that throws
            // when the class is missing.
            classLoader.loadClass("com.alibaba.cloud.dubbo.registry.SpringCloudRegistryFactory");

            // 保存上下文，供注册工厂使用
            DayuSpringCloudRegistryFactory.setApplicationContext(applicationContext);
        } catch (Exception ex) {
            // 加载不到不做处理，表示项目中没有使用阿里 dubbo
            log.info("alibaba cloud dubbo not load,will not effect");
        }
    }
}
