// Stand-in for the vendor framework's ITableStructServiceInternal.
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

public interface ITableStructServiceInternal
{
}
