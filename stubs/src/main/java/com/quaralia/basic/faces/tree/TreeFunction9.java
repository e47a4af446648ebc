// Stand-in for the vendor framework's TreeFunction9.
package com.quaralia.basic.faces.tree;

public class TreeFunction9
{
}
