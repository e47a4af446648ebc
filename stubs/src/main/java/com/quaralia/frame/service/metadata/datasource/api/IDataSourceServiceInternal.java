// Stand-in for the vendor framework's IDataSourceServiceInternal.
package com.quaralia.frame.service.metadata.datasource.api;

public interface IDataSourceServiceInternal
{
}
