/*
 * Starts the platform as one Spring Boot program that scans every package under the base package
 * set in the annotation. Before the web container starts, it writes the Kettle settings file and
 * copies configuration, skin and native library files from the classpath into the classes and
 * deploy folders. It then registers three startup listeners that read those files. After the
 * context is up, an ApplicationRunner starts the task scheduler.
 */
package com.quaralia.dxp;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.init.KettleInitListener;
import com.quaralia.dxp.init.ModelThemeInitListener;
import com.quaralia.dxp.init.SigarInitListener;
import com.quaralia.dxp.quartz.service.EpointTaskSchedule9;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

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
        // Runs while the bean is created, before the listeners exist, so the files they read are
        // in place when the container fires them.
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
        // Runs once, after the application context has started.
        return args -> new EpointTaskSchedule9().initMemory();
    }

    /** Puts the files the listeners and the Kettle runs read into the home folder, from the classpath. */
    static void prepareClassesFolder() {
        writeSettings();
        // copy never overwrites, so an edited kettle.properties or log4j.xml in the classes folder
        // survives restarts.
        copy("kettle.properties", "kettle.properties");
        copy("log4j.xml", "log4j.xml");
        for (String skin : new String[] {"model", "dataintegrate" }) {
            // Skin files go under the deploy folder rather than the classes folder.
            copy("skins/" + skin + "/skin.css", Paths.get(ClassPathUtil.getDeployWarPath(), "frame/fui/mutableui/skins",
                    skin, "skin.css"));
        }
        // The versioned resource names are copied to unversioned file names under lib.
        copy("libsigar-amd64-linux-1.6.4.so", "lib/libsigar-amd64-linux.so");
        copy("libsigar-x86-linux-1.6.4.so", "lib/libsigar-x86-linux.so");
        RunMainClassPath.write();
    }

    /**
     * The settings file of the Kettle runs (epointframe.properties, which KettleInitListener copies to their run
     * folder), written at every start: application.properties with the -D values the program runs with, and its home.
     */
    private static void writeSettings() {
        Properties settings = new Properties();
        try (InputStream in = DxpApplication.class.getClassLoader().getResourceAsStream("application.properties")) {
            settings.load(in);
            // Starts from the keys in application.properties and adds each -D name from the JVM
            // arguments, so a -D setting the file lacks is still written.
            Set<String> keys = new HashSet<>(settings.stringPropertyNames());
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("-D")) {
                    // Splits at the first '=' only: "-Da=b=c" gives key "a", and a bare "-Dflag"
                    // gives "flag".
                    keys.add(arg.substring(2).split("=", 2)[0]);
                }
            }
            for (String key : keys) {
                // A system property wins over the file's value, which wins over an empty string.
                settings.setProperty(key, System.getProperty(key, settings.getProperty(key, "")));
            }
            // Overwrites any dxp.home from the file or from a -D argument.
            settings.setProperty("dxp.home", ClassPathUtil.getDeployWarPath());
            Path path = Paths.get(ClassPathUtil.getClassesPath(), "epointframe.properties");
            // Rewritten on every start, replacing the previous file.
            try (OutputStream out = Files.newOutputStream(path)) {
                settings.store(out, "The settings the program runs with (written at its start)");
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copy(String resource, String target) {
        copy(resource, Paths.get(ClassPathUtil.getClassesPath(), target));
    }

    private static void copy(String resource, Path path) {
        try (InputStream in = DxpApplication.class.getClassLoader().getResourceAsStream(resource)) {
            // A resource missing from the classpath is skipped silently, and an existing target is
            // left untouched.
            if (in != null && !Files.exists(path)) {
                // Creates parent folders so nested targets, such as those under lib or the skin
                // folders, can be written.
                Files.createDirectories(path.getParent());
                Files.copy(in, path);
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
