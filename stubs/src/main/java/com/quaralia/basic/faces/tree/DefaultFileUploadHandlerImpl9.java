// Stand-in for the vendor framework's DefaultFileUploadHandlerImpl9.
package com.quaralia.basic.faces.tree;

public class DefaultFileUploadHandlerImpl9
{
}
