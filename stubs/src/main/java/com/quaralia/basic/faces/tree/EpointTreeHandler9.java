// Stand-in for the vendor framework's EpointTreeHandler9.
package com.quaralia.basic.faces.tree;

public class EpointTreeHandler9
{
}
