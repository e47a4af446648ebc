// Stand-in for the vendor framework's CodeMainService9.
package com.quaralia.basic.bizlogic.sysconf.code.service;

public class CodeMainService9
{
}
