// Stand-in for the vendor framework's IDataSourceNameCheck: a hook that may refuse a data source's name on save.
package com.quaralia.frame.service.metadata.datasource.api;

import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

public interface IDataSourceNameCheck
{
    /** Null accepts; else the message that refuses. exist is the stored source of the same name (or null). */
    String check(DataSource dataSource, DataSource exist, boolean edit);
}
