/*
 * Declares an empty class with no fields or methods.
 */
package com.quaralia.dxp.datax.util;

public class DataxTransformerJsonUtil
{
}
