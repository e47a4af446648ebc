// Stand-in for the vendor framework's AttachStorage.
package com.quaralia.basic.faces.fileupload;

public class AttachStorage
{
}
