/*
 * Maps one import record to its table through @Entity, storing each value under a lower-case
 * column key through BaseEntity get and set. It pairs a source table and data source id with a
 * target table and data source id, plus the type, owner, filter text and bookkeeping columns.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A file or table import into the model's Hive/Presto store (type 1 file, 2 table).
 */
@Entity(table = "dxp_model_tableimportinfo", id = "rowguid")
public class DxpModelTableImportInfo extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    /**
     * flowname has a getter only, so it is filled outside these setters.
     */
    public String getFlowName() {
        return super.get("flowname");
    }

    public String getFromTable() {
        return super.get("fromtable");
    }

    public void setFromTable(String fromtable) {
        super.set("fromtable", fromtable);
    }

    /**
     * Source and target data source ids are read through getLong and set as Long objects.
     */
    public Long getFromDsid() {
        return super.getLong("fromdsid");
    }

    public void setFromDsid(Long fromdsid) {
        super.set("fromdsid", fromdsid);
    }

    public String getTargetTable() {
        return super.get("targettable");
    }

    public void setTargetTable(String targettable) {
        super.set("targettable", targettable);
    }

    public Long getTargetDsid() {
        return super.getLong("targetdsid");
    }

    public void setTargetDsid(Long targetdsid) {
        super.set("targetdsid", targetdsid);
    }

    public String getNodeguid() {
        return super.get("nodeguid");
    }

    public void setNodeguid(String nodeguid) {
        super.set("nodeguid", nodeguid);
    }

    /**
     * Reads the same nodeguid column as getNodeguid, so both spellings always return the same
     * value.
     */
    public String getNodeGuid() {
        return super.get("nodeguid");
    }

    public String getUserguid() {
        return super.get("userguid");
    }

    public void setUserguid(String userguid) {
        super.set("userguid", userguid);
    }

    public String getChineseTableName() {
        return super.get("chinesetablename");
    }

    public void setChineseTableName(String chinesetablename) {
        super.set("chinesetablename", chinesetablename);
    }

    public String getTableType() {
        return super.get("tabletype");
    }

    public void setTableType(String tabletype) {
        super.set("tabletype", tabletype);
    }

    public Integer getType() {
        return super.getInt("type");
    }

    public void setType(Integer type) {
        super.set("type", type);
    }

    public String getWhereCondition() {
        // The where condition is stored as raw text; nothing here checks its syntax.
        return super.get("wherecondition");
    }

    public void setWhereCondition(String wherecondition) {
        super.set("wherecondition", wherecondition);
    }

    public String getDefaultFS() {
        // defaultfs is stored per import as text, independent of either data source id.
        return super.get("defaultfs");
    }

    public void setDefaultFS(String defaultfs) {
        super.set("defaultfs", defaultfs);
    }

    public void setImportDate(Date importdate) {
        // importdate and operatedate take java.util.Date and are write-only here.
        super.set("importdate", importdate);
    }

    public void setOperateDate(Date operatedate) {
        super.set("operatedate", operatedate);
    }

    public void setStatus(Integer status) {
        // status and tablecount are write-only, and their values are not interpreted here.
        super.set("status", status);
    }

    public void setTableCount(Integer tablecount) {
        super.set("tablecount", tablecount);
    }
}
