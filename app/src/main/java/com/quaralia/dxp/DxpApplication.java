package com.quaralia.dxp;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.init.KettleInitListener;
import com.quaralia.dxp.init.ModelThemeInitListener;
import com.quaralia.dxp.init.SigarInitListener;
import com.quaralia.dxp.quartz.service.EpointTaskSchedule9;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;

/**
 * The start of the platform: one Spring Boot program over all the part folders.
 */
@SpringBootApplication(scanBasePackages = "com.quaralia")
public class DxpApplication
{
    public static void main(String[] args) {
        SpringApplication.run(DxpApplication.class, args);
    }

    /** 003's start listeners, run when the web container starts (after the schema is loaded). */
    @Bean
    @DependsOnDatabaseInitialization
    public ServletContextInitializer initListeners() {
        prepareClassesFolder();
        return context -> {
            context.addListener(new KettleInitListener());
            context.addListener(new SigarInitListener());
            context.addListener(new ModelThemeInitListener());
        };
    }

    /** Starts the task scheduler, which schedules the jobs of quartz_data.xml. */
    @Bean
    public ApplicationRunner taskSchedule() {
        return args -> new EpointTaskSchedule9().initMemory();
    }

    /** Puts the files the listeners read into the classes folder, from the classpath, where missing. */
    static void prepareClassesFolder() {
        copy("application.properties", "epointframe.properties");
        copy("kettle.properties", "kettle.properties");
        copy("libsigar-amd64-linux-1.6.4.so", "lib/libsigar-amd64-linux.so");
        copy("libsigar-x86-linux-1.6.4.so", "lib/libsigar-x86-linux.so");
        RunMainClassPath.write();
    }

    private static void copy(String resource, String target) {
        Path path = Paths.get(ClassPathUtil.getClassesPath(), target);
        try (InputStream in = DxpApplication.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null && !Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.copy(in, path);
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
