package com.quaralia.dxp.datasource;

import com.quaralia.database.jdbc.config.EpointDataSource;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * Registers the data-source type plug-ins (classes marked @EpointDataSource) at start: each
 * becomes a bean of type IDataSourceConfigHelper, where the framework finds the helper of a data
 * source type by its identity.
 */
@Configuration
@ComponentScan(basePackageClasses = DataSourcePluginConfig.class, useDefaultFilters = false,
        includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = EpointDataSource.class))
public class DataSourcePluginConfig
{
}
