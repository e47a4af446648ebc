// Stand-in for the vendor framework's FetchHandler9.
package com.quaralia.basic.faces.tree;

public abstract class FetchHandler9
{
}
