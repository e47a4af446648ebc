// Stand-in for the vendor framework's FileUploadModel9: the upload control of a page, handing each file to its handler.
package com.quaralia.basic.faces.fileupload;

import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The web-action host calls upload for each file of a multipart request to the model's getter. */
public class FileUploadModel9 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final DefaultFileUploadHandlerImpl9 handler;

    /** Data handed back to the page with the upload's answer (handler results, messages). */
    private final Map<String, Object> extraDatas = new LinkedHashMap<>();

    public FileUploadModel9(DefaultFileUploadHandlerImpl9 handler) {
        this.handler = handler;
    }

    public void upload(AttachStorage attach) {
        Map<String, Object> r = handler.saveAttach(attach);
        if (r != null) {
            extraDatas.putAll(r);
        }
    }

    public Map<String, Object> getExtraDatas() {
        return extraDatas;
    }
}
