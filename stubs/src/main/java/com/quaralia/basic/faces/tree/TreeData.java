// Stand-in for the vendor framework's TreeData.
package com.quaralia.basic.faces.tree;

public class TreeData
{
}
