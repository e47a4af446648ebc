// Stand-in for the scheduler server's glue (code) type names.
package com.quaralia.job.common.enums;

public enum GlueTypeEnum
{
    JAVA
}
