/*
 * Declares the class DGDataPublishExecute, which has no fields or methods.
 */
package com.quaralia.dxp.xxl.task;

public class DGDataPublishExecute
{
}
