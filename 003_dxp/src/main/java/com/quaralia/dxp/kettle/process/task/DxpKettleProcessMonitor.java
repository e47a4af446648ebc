/*
 * Declares a public class with no fields or methods.
 */
package com.quaralia.dxp.kettle.process.task;

public class DxpKettleProcessMonitor {

   
}
