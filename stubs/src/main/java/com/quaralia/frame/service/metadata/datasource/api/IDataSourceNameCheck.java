// Stand-in for the vendor framework's IDataSourceNameCheck.
package com.quaralia.frame.service.metadata.datasource.api;

public interface IDataSourceNameCheck
{
}
