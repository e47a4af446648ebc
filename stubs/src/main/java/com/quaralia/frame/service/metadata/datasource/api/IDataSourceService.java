// Stand-in for the vendor framework's IDataSourceService.
package com.quaralia.frame.service.metadata.datasource.api;

public interface IDataSourceService
{
}
