package com.quaralia.dxp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The start of the platform: one Spring Boot program over all the part folders.
 */
@SpringBootApplication(scanBasePackages = "com.quaralia")
public class DxpApplication
{
    public static void main(String[] args) {
        SpringApplication.run(DxpApplication.class, args);
    }
}
