// Stand-in for the vendor framework's TableBasicInfo entity (row of table_basicinfo).
package com.quaralia.frame.service.metadata.mis.tableinfo.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "table_basicinfo", id = "tableid")
public class TableBasicInfo extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getTableID() {
        return super.getInt("tableid");
    }

    public void setTableID(Integer tableID) {
        super.set("tableid", tableID);
    }

    public String getTableGuid() {
        return super.getStr("tableguid");
    }

    public void setTableGuid(String tableGuid) {
        super.set("tableguid", tableGuid);
    }

    public String getTableName() {
        return super.getStr("tablename");
    }

    public void setTableName(String tableName) {
        super.set("tablename", tableName);
    }

    public String getSqlTableName() {
        return super.getStr("sql_tablename");
    }

    public void setSqlTableName(String sqlTableName) {
        super.set("sql_tablename", sqlTableName);
    }

    public Long getDsID() {
        return super.getLong("dsid");
    }

    public void setDsID(Long dsID) {
        super.set("dsid", dsID);
    }

    public Integer getTableType() {
        return super.getInt("tabletype");
    }

    public void setTableType(Integer tableType) {
        super.set("tabletype", tableType);
    }

    public Integer getOrderNum() {
        return super.getInt("ordernum");
    }

    public void setOrderNum(Integer orderNum) {
        super.set("ordernum", orderNum);
    }
}
