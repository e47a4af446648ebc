// Stand-in for the vendor framework's @EpointDataSource: marks a data source type plug-in (an IDataSourceConfigHelper).
package com.quaralia.database.jdbc.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EpointDataSource {
}
