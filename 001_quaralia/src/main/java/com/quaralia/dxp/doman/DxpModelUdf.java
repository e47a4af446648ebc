/*
 * Maps a function record through @Entity, keeping each value under a lower-case column key through
 * BaseEntity. It ties a function name and parameters to a class in an uploaded jar and to the data
 * sources it is registered on.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * A Hive/Presto function of the model designer, registered from a class of an uploaded jar.
 */
@Entity(table = "dxp_model_udf", id = "rowguid")
public class DxpModelUdf extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getUdfName() {
        return super.get("udfname");
    }

    public String getFunctionName() {
        return super.get("functionname");
    }

    public String getFunctionparams() {
        return super.get("functionparams");
    }

    public String getJarClassPath() {
        return super.get("jarclasspath");
    }

    public String getJarGuid() {
        // jarguid refers to the rowguid of the jar record that holds the class named by
        // jarclasspath.
        return super.get("jarguid");
    }

    public Integer getType() {
        return super.getInt("type");
    }

    public Integer getEnable() {
        // enable is the only flag with a setter, so switching a function on or off is the change
        // this class supports.
        return super.getInt("enable");
    }

    public void setEnable(Integer enable) {
        super.set("enable", enable);
    }

    public Long getHiveDsid() {
        // The Hive and Presto data source ids are kept separately, each read through getLong and
        // settable on its own.
        return super.getLong("hivedsid");
    }

    public void setHiveDsid(Long hivedsid) {
        super.set("hivedsid", hivedsid);
    }

    public Long getPrestodsid() {
        return super.getLong("prestodsid");
    }

    public void setPrestodsid(Long prestodsid) {
        super.set("prestodsid", prestodsid);
    }

    public void setOrderNum(Integer ordernum) {
        super.set("ordernum", ordernum);
    }
}
