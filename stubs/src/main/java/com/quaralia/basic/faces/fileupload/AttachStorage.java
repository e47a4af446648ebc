// Stand-in for the vendor framework's AttachStorage: one uploaded file on its way to the upload handler.
package com.quaralia.basic.faces.fileupload;

import java.io.InputStream;
import java.io.Serializable;

public class AttachStorage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String attachGuid;

    private String attachFileName;

    private String contentType;

    private transient InputStream in;

    public String getAttachGuid() {
        return attachGuid;
    }

    public void setAttachGuid(String attachGuid) {
        this.attachGuid = attachGuid;
    }

    public String getAttachFileName() {
        return attachFileName;
    }

    public void setAttachFileName(String attachFileName) {
        this.attachFileName = attachFileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public InputStream getIn() {
        return in;
    }

    public void setIn(InputStream in) {
        this.in = in;
    }
}
