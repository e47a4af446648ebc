/*
 * Maps a jar record to its table through @Entity and keeps every value under a lower-case column
 * key through the BaseEntity get and set.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * A UDF jar of the model designer, kept on the HDFS data source under targetpath.
 */
@Entity(table = "dxp_model_jar", id = "rowguid")
public class DxpModelJar extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getJarName() {
        return super.get("jarname");
    }

    /**
     * The data source id comes back through getLong; it and the jar name have getters only, so
     * they are filled outside these setters.
     */
    public Long getHdfsdsid() {
        return super.getLong("hdfsdsid");
    }

    public String getTargetPath() {
        return super.get("targetpath");
    }

    public void setTargetPath(String targetpath) {
        super.set("targetpath", targetpath);
    }

    public void setOrderNum(Integer ordernum) {
        super.set("ordernum", ordernum);
    }
}
