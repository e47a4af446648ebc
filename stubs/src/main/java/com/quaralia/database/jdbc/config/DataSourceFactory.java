// Stand-in for the vendor framework's DataSourceFactory: the platform database's settings and the data source type plug-ins.
package com.quaralia.database.jdbc.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

public class DataSourceFactory {
    private static List<IDataSourceConfigHelper> helpers;

    /** The platform database named by spring.datasource.* in the settings file (a new copy each call). */
    public static DataSourceConfig getFrameDs() {
        DataSourceConfig ds = new DataSourceConfig(ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        ds.setDriver(ConfigUtil.getConfigValue("spring.datasource.driver-class-name"));
        ds.setDsName("frame");
        ds.setFrame(true);
        return ds;
    }

    public static boolean isSqlserver(DataSourceConfig config) {
        return "sqlserver".equals(config.getDatabase()) || "jtds".equals(config.getDatabase());
    }

    /** The @EpointDataSource plug-ins under com.quaralia, found once. */
    public static synchronized List<IDataSourceConfigHelper> getHelpers() {
        if (helpers == null) {
            List<IDataSourceConfigHelper> list = new ArrayList<>();
            ClassPathScanningCandidateComponentProvider scan = new ClassPathScanningCandidateComponentProvider(false);
            scan.addIncludeFilter(new AnnotationTypeFilter(EpointDataSource.class));
            for (BeanDefinition bd : scan.findCandidateComponents("com.quaralia")) {
                try {
                    list.add((IDataSourceConfigHelper) Class.forName(bd.getBeanClassName()).getDeclaredConstructor()
                            .newInstance());
                }
                catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + bd.getBeanClassName(), e);
                }
            }
            helpers = list;
        }
        return helpers;
    }

    /** The plug-in whose name or identity is the type, or null. */
    public static IDataSourceConfigHelper getHelper(String dsType) {
        for (IDataSourceConfigHelper h : getHelpers()) {
            if (h.getName().equalsIgnoreCase(dsType) || h.getIdentity().equalsIgnoreCase(dsType)) {
                return h;
            }
        }
        return null;
    }
}
