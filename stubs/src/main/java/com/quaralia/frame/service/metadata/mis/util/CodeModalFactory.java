// Stand-in for the vendor framework's CodeModalFactory.
package com.quaralia.frame.service.metadata.mis.util;

public class CodeModalFactory
{
}
