package com.quaralia.dxp.websocket;

import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.atmosphere.cpr.ApplicationConfig;
import org.atmosphere.cpr.AtmosphereServlet;
import org.atmosphere.cpr.ContainerInitializer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Serves the Atmosphere endpoints of this package (the run-log push at /websocket/pushlog) in the
 * embedded servlet container, which does not run Atmosphere's own container initializer.
 */
@Configuration
public class PushLogConfig
{
    @Bean
    public ServletContextInitializer atmosphereInitializer() {
        return new ServletContextInitializer() {
            @Override
            public void onStartup(ServletContext servletContext) throws ServletException {
                // Runs with an empty class set; the handlers come from the package scan configured
                // on the servlet below.
                new ContainerInitializer().onStartup(Collections.<Class<?>> emptySet(), servletContext);
            }
        };
    }

    @Bean
    public ServletRegistrationBean<AtmosphereServlet> atmosphereServlet() {
        ServletRegistrationBean<AtmosphereServlet> registration = new ServletRegistrationBean<AtmosphereServlet>(
                new AtmosphereServlet(), "/websocket/*");
        // Only this class's package is scanned, so a handler placed in another package is not
        // found.
        registration.addInitParameter(ApplicationConfig.ANNOTATION_PACKAGE, PushLogConfig.class.getPackage().getName());
        registration.addInitParameter(ApplicationConfig.WEBSOCKET_SUPPORT, "true");
        // handlers are found by the package scan; the embedded container has no /WEB-INF/classes/
        registration.addInitParameter(ApplicationConfig.ATMOSPHERE_HANDLER_PATH, "/");
        // Load on startup 0 starts Atmosphere with the application rather than on the first
        // request.
        registration.setLoadOnStartup(0);
        // Async support lets Atmosphere suspend requests for its long-polling and streaming
        // transports when WebSocket is not used.
        registration.setAsyncSupported(true);
        return registration;
    }
}
