// Stand-in for the vendor framework's ExportModel.
package com.quaralia.basic.faces.export;

public class ExportModel
{
}
