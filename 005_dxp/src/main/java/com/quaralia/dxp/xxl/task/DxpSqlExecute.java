/*
 * Declares an empty class with no fields or methods.
 */
package com.quaralia.dxp.xxl.task;

public class DxpSqlExecute
{
}
