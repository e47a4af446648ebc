// Stand-in for the vendor framework's CronAnalysis.
package com.quaralia.basic.timetask;

public class CronAnalysis
{
}
