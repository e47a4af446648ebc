// Stand-in for the vendor framework's TableStructService9.
package com.quaralia.basic.bizlogic.mis.tableinfo.service;

public class TableStructService9
{
}
