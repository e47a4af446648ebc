/*
 * Carries attachment settings: a has-attachment flag, the column holding the attachment, the file
 * storage path and the destination path. All four are plain strings, which stay null until set.
 * Each getter returns its field and each setter writes it unchanged, with no checks.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class Attachment
{

    // 是否有附件
    private String hasAttachment;
    // 附件字段
    private String attColumn;
    // 文件存放路径
    private String resPath;
    // 目标路径
    private String destPath;

    public String getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(String hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public String getAttColumn() {
        return attColumn;
    }

    public void setAttColumn(String attColumn) {
        this.attColumn = attColumn;
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
}
