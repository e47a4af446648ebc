// Stand-in for the vendor framework's RightSetModel9.
package com.quaralia.basic.util;

public abstract class RightSetModel9
{
}
