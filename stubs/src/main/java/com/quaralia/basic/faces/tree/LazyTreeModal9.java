// Stand-in for the vendor framework's LazyTreeModal9.
package com.quaralia.basic.faces.tree;

public class LazyTreeModal9
{
}
