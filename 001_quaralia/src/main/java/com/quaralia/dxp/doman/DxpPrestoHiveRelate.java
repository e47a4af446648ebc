/*
 * Links a Presto data source to a Hive and an HDFS data source by keeping their numeric ids
 * together as one row of dxp_presto_hive_relate. The three id getters read through getLong, while
 * rowguid goes through the generic get.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * PrestoServerGuid关联Hive数据源
 * 
 *
 */
@Entity(table = "dxp_presto_hive_relate", id = "rowguid")
public class DxpPrestoHiveRelate extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * The accessor names use Rowguid casing here, unlike getRowGuid in the node detail entity,
     * while the key stays rowguid.
     */
    public String getRowguid() {
        return super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    /**
     * Presto数据源id
     * 
     * @return
     */
    public Long getPrestodsid() {
        return super.getLong("prestodsid");
    }

    public void setPrestodsid(Long prestodsid) {
        super.set("prestodsid", prestodsid);
    }

    /**
     * Hive数据源id
     * 
     * @return
     */
    public Long getHivedsid() {
        return super.getLong("hivedsid");
    }

    public void setHivedsid(Long hivedsid) {
        super.set("hivedsid", hivedsid);
    }
    
    /**
     * Hdfs数据源id
     * 
     * @return
     */
    public Long getHdfsdsid() {
        return super.getLong("hdfsdsid");
    }

    public void setHdfsdsid(Long hdfsdsid) {
        super.set("hdfsdsid", hdfsdsid);
    }

}
