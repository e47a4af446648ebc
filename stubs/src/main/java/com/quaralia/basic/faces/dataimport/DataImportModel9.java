// Stand-in for the vendor framework's DataImportModel9.
package com.quaralia.basic.faces.dataimport;

public class DataImportModel9
{
}
