/*
 * Row of the dxp_node table, keyed by rowguid. Its column values live in BaseEntity and are
 * reached by column name through get and set, not held in fields. Only rowguid, xxlgroupid and
 * createtime have setters; nodename, nodetype and appname can only be read here.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An executor node group: its name, type and the scheduler app (appname, xxlgroupid) it runs as.
 */
@Entity(table = "dxp_node", id = "rowguid")
public class DxpNode extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowguid() {
        return super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getNodename() {
        return super.get("nodename");
    }

    public String getNodetype() {
        return super.get("nodetype");
    }

    public String getAppname() {
        return super.get("appname");
    }

    public String getXxlgroupid() {
        return super.get("xxlgroupid");
    }

    public void setXxlgroupid(String xxlgroupid) {
        super.set("xxlgroupid", xxlgroupid);
    }

    /**
     * The key is the lower-case column name createtime, not the camel case of the method.
     */
    public void setCreateTime(Date createtime) {
        super.set("createtime", createtime);
    }
}
