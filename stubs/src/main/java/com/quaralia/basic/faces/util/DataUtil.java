// Stand-in for the vendor framework's DataUtil.
package com.quaralia.basic.faces.util;

public class DataUtil
{
}
