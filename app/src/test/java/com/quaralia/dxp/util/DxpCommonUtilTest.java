/*
 * Checks column quoting per database, and the size text that changes unit at each 1024.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DxpCommonUtilTest
{
    @Test
    void reservedColumnNamesAreQuotedPerDatabase() {
        // Reserved words come back in their database's quote: backticks, double quotes or
        // brackets. The non-reserved "name" is left bare.
        assertEquals("`order`", DxpCommonUtil.getColumnName("Mysql_Keywords", "order", "mysql"));
        assertEquals("\"LEVEL\"", DxpCommonUtil.getColumnName("Oracle_Keywords", "LEVEL", "oracle"));
        assertEquals("[user]", DxpCommonUtil.getColumnName("Sqlserver_Keywords", "user", "sqlserver"));
        assertEquals("name", DxpCommonUtil.getColumnName("Mysql_Keywords", "name", "mysql"));
    }

    @Test
    void sizesChangeUnitAtEach1024() {
        // The argument counts kilobytes. 1023 stays in KB, 1024 becomes 1.00MB and 1024 * 1024
        // becomes 1.00GB, always with two decimals.
        assertEquals("1023.00KB", DxpCommonUtil.getLength(1023));
        assertEquals("1.00MB", DxpCommonUtil.getLength(1024));
        assertEquals("1.00GB", DxpCommonUtil.getLength(1024 * 1024));
    }
}
