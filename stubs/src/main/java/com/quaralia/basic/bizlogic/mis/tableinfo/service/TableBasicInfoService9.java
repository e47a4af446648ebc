// Stand-in for the vendor framework's TableBasicInfoService9.
package com.quaralia.basic.bizlogic.mis.tableinfo.service;

public class TableBasicInfoService9
{
}
