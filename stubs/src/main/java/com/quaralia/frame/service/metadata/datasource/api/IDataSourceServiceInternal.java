// Stand-in for the vendor framework's IDataSourceServiceInternal: maintains the registered data sources (table datasource).
package com.quaralia.frame.service.metadata.datasource.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;
import java.util.Map;

public interface IDataSourceServiceInternal
{
    DataSource getDataSourceByID(String dsId);

    /** Saves a new data source and sets its dsid; answers null, or the message that refuses it. */
    String insertDataSource(DataSource dataSource);

    /** Answers null, or the message that refuses the change. */
    String updateDataSource(DataSource dataSource);

    void deleteDataSource(String dsId);

    /**
     * One page (pageSize -1: all) of the sources whose name contains dsName, of type dsType when
     * given, ordered by sortField (default: order number).
     */
    PageData<DataSource> paginatorDataSource(String dsName, String dsType, String sortField, int first,
            int pageSize);

    /** The data source types offered (value/text maps, for DataUtil.convertMap2ComboBox). */
    List<Map<String, Object>> getDataSourceType();
}
