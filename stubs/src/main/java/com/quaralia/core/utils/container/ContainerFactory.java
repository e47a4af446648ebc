// Stand-in for the vendor framework's ContainerFactory: hands out beans of the Spring context.
package com.quaralia.core.utils.container;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ContainerFactory implements ApplicationContextAware {
    private static ApplicationContext context;

    private static final ContainInfo INFO = new ContainInfo();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return context;
    }

    public static ContainInfo getContainInfo() {
        return INFO;
    }

    public static class ContainInfo {
        /** The bean of that type; null when no Spring context runs (the command-line runner). */
        public <T> T getComponent(Class<T> type) {
            return context == null ? null : context.getBean(type);
        }
    }
}
