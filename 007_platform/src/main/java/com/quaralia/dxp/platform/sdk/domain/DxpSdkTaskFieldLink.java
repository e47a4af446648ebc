/*
 * Describes one field of a task table: its name, its type, its meaning text, and whether it is
 * part of the primary key. Instances sit in the fieldlinkList of the task source, sink and
 * dimension table classes.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class DxpSdkTaskFieldLink
{

    // 字段名
    private String filedname;

    // 字段类型
    private String filedtype;

    // 含义
    private String othername;

    // 是否主键
    private boolean fieldPk;

    public String getFiledname() {
        return filedname;
    }

    public void setFiledname(String filedname) {
        this.filedname = filedname;
    }

    public String getFiledtype() {
        return filedtype;
    }

    public void setFiledtype(String filedtype) {
        this.filedtype = filedtype;
    }

    public String getOthername() {
        return othername;
    }

    public void setOthername(String othername) {
        this.othername = othername;
    }

    /**
     * Defaults to false. DxpSdkTaskDimensionTable.getPrimarykey reads it to choose the key
     * columns.
     */
    public boolean getFieldPk() {
        return fieldPk;
    }

    public void setFieldPk(boolean fieldPk) {
        this.fieldPk = fieldPk;
    }

}
