/*
 * Starts the analytics service as a Spring Boot application, passing the command-line arguments to
 * SpringApplication.run.
 */
package com.valbetix.analytics;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 数据分析服务启动类
 */
@SpringBootApplication
public class AnalyticsApplication {
    
    public static void main(String[] args) {
        SpringApplication.run(AnalyticsApplication.class, args);
    }
}
