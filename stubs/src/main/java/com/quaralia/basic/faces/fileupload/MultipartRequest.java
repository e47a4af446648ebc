// Stand-in for the vendor framework's MultipartRequest.
package com.quaralia.basic.faces.fileupload;

public class MultipartRequest
{
}
