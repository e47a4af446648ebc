// Stand-in for the vendor framework's CodeItemsService9.
package com.quaralia.basic.bizlogic.sysconf.code.service;

public class CodeItemsService9
{
}
