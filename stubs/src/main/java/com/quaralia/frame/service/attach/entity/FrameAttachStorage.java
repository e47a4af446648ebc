// Stand-in for the vendor framework's FrameAttachStorage entity (row of frame_attachstorage).
package com.quaralia.frame.service.attach.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

@Entity(table = "frame_attachstorage", id = "attachguid")
public class FrameAttachStorage extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getAttachGuid() {
        return super.getStr("attachguid");
    }

    public void setAttachGuid(String attachGuid) {
        super.set("attachguid", attachGuid);
    }

    public String getAttachFileName() {
        return super.getStr("attachfilename");
    }

    public void setAttachFileName(String attachFileName) {
        super.set("attachfilename", attachFileName);
    }

    public String getContentType() {
        return super.getStr("contenttype");
    }

    public void setContentType(String contentType) {
        super.set("contenttype", contentType);
    }

    public String getDocumentType() {
        return super.getStr("documenttype");
    }

    public void setDocumentType(String documentType) {
        super.set("documenttype", documentType);
    }

    public String getCliengGuid() {
        return super.getStr("cliengguid");
    }

    public void setCliengGuid(String cliengGuid) {
        super.set("cliengguid", cliengGuid);
    }

    public String getCliengTag() {
        return super.getStr("cliengtag");
    }

    public void setCliengTag(String cliengTag) {
        super.set("cliengtag", cliengTag);
    }

    /**
     * The stored bytes as a stream: the column comes back from the DAO as bytes or a Blob, a new
     * attachment holds the caller's stream until it is written.
     */
    public InputStream getContent() {
        Object v = super.get("content");
        if (v instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) v);
        }
        if (v instanceof Blob) {
            try {
                return ((Blob) v).getBinaryStream();
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return (InputStream) v;
    }

    public void setContent(InputStream content) {
        super.set("content", content);
    }
}
