// Stand-in for the vendor framework's FileUploadModel9.
package com.quaralia.basic.faces.fileupload;

public class FileUploadModel9
{
}
