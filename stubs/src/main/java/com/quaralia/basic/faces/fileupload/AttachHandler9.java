// Stand-in for the vendor framework's AttachHandler9: hooks around storing an uploaded file.
package com.quaralia.basic.faces.fileupload;

import java.io.Serializable;

public abstract class AttachHandler9 implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** False keeps the file out of the attachment tables (the hook has dealt with it). */
    public boolean beforeSaveAttachToDB(AttachStorage attach) {
        return true;
    }

    /** Called with the stored FrameAttachInfo. */
    public void afterSaveAttachToDB(Object attach) {
    }
}
