// Stand-in for the vendor framework's Exporter.
package com.quaralia.basic.faces.export;

public class Exporter
{
}
