// Stand-in for the vendor framework's DataSourceService9.
package com.quaralia.basic.bizlogic.sysconf.datasource.service;

public class DataSourceService9
{
}
