/*
 * Forwards TrimEnd unchanged to DataTableUploaderAction, so any change to its behaviour must be
 * made there and reaches callers of both.
 */
package com.quaralia.dxp.util;

import com.quaralia.dxp.action.datamodel.resourcemanager.DataTableUploaderAction;

/**
 * Shared string helpers of the model pages. TrimEnd is the one the table upload action holds.
 */
public class ComFunctions
{
    public static String TrimEnd(String str, String ch) {
        return DataTableUploaderAction.TrimEnd(str, ch);
    }
}
