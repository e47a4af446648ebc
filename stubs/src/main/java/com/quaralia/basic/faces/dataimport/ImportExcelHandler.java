// Stand-in for the vendor framework's ImportExcelHandler.
package com.quaralia.basic.faces.dataimport;

public abstract class ImportExcelHandler
{
}
