// Stand-in for the vendor framework's ITableBasicInfoService.
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

public interface ITableBasicInfoService
{
}
