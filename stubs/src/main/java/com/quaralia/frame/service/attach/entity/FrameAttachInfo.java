// Stand-in for the vendor framework's FrameAttachInfo entity (row of frame_attachinfo).
package com.quaralia.frame.service.attach.entity;

import com.quaralia.core.BaseEntity;
import java.util.Date;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_attachinfo", id = "attachguid")
public class FrameAttachInfo extends BaseEntity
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

    public Long getAttachLength() {
        return super.getLong("attachlength");
    }

    public void setAttachLength(Long attachLength) {
        super.set("attachlength", attachLength);
    }

    public String getDocumentType() {
        return super.getStr("documenttype");
    }

    public void setDocumentType(String documentType) {
        super.set("documenttype", documentType);
    }

    public String getAttachStorageGuid() {
        return super.getStr("attachstorageguid");
    }

    public void setAttachStorageGuid(String attachStorageGuid) {
        super.set("attachstorageguid", attachStorageGuid);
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

    public String getCliengType() {
        return super.getStr("cliengtype");
    }

    public void setCliengType(String cliengType) {
        super.set("cliengtype", cliengType);
    }

    public String getUploadUserGuid() {
        return super.getStr("uploaduserguid");
    }

    public void setUploadUserGuid(String uploadUserGuid) {
        super.set("uploaduserguid", uploadUserGuid);
    }

    public String getUploadUserDisplayName() {
        return super.getStr("uploadusername");
    }

    public void setUploadUserDisplayName(String uploadUserDisplayName) {
        super.set("uploadusername", uploadUserDisplayName);
    }

    public Date getUploadDateTime() {
        return super.getDate("uploaddatetime");
    }

    public void setUploadDateTime(Date uploadDateTime) {
        super.set("uploaddatetime", uploadDateTime);
    }
}
