// Stand-in for the vendor framework's ITableBasicInfoServiceInternal.
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

public interface ITableBasicInfoServiceInternal
{
}
