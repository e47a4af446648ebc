// Stand-in for the vendor framework's CommonService.
package com.quaralia.basic.bizlogic.mis;

public class CommonService
{
}
