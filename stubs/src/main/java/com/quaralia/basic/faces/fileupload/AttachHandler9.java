// Stand-in for the vendor framework's AttachHandler9.
package com.quaralia.basic.faces.fileupload;

public abstract class AttachHandler9
{
}
