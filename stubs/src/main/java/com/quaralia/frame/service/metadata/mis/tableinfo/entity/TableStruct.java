// Stand-in for the vendor framework's TableStruct entity (row of table_struct).
package com.quaralia.frame.service.metadata.mis.tableinfo.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "table_struct", id = "fieldid")
public class TableStruct extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getFieldid() {
        return super.getInt("fieldid");
    }

    public void setFieldid(Integer fieldid) {
        super.set("fieldid", fieldid);
    }

    public Integer getTableid() {
        return super.getInt("tableid");
    }

    public void setTableid(Integer tableid) {
        super.set("tableid", tableid);
    }

    public String getFieldname() {
        return super.getStr("fieldname");
    }

    public void setFieldname(String fieldname) {
        super.set("fieldname", fieldname);
    }

    public String getFieldchinesename() {
        return super.getStr("fieldchinesename");
    }

    public void setFieldchinesename(String fieldchinesename) {
        super.set("fieldchinesename", fieldchinesename);
    }

    public String getFieldtype() {
        return super.getStr("fieldtype");
    }

    public void setFieldtype(String fieldtype) {
        super.set("fieldtype", fieldtype);
    }

    public Integer getFieldlength() {
        return super.getInt("fieldlength");
    }

    public void setFieldlength(Integer fieldlength) {
        super.set("fieldlength", fieldlength);
    }

    public Integer getFieldjd() {
        return super.getInt("fieldjd");
    }

    public void setFieldjd(Integer fieldjd) {
        super.set("fieldjd", fieldjd);
    }

    public Boolean getNotnull() {
        return super.getBoolean("notnull");
    }

    public void setNotnull(Boolean notnull) {
        super.set("notnull", notnull);
    }

    public String getFielddesc() {
        return super.getStr("fielddesc");
    }

    public void setFielddesc(String fielddesc) {
        super.set("fielddesc", fielddesc);
    }

    public String getFielddefaultvalue() {
        return super.getStr("fielddefaultvalue");
    }

    public void setFielddefaultvalue(String fielddefaultvalue) {
        super.set("fielddefaultvalue", fielddefaultvalue);
    }

    public Boolean getIsforeignkey() {
        return super.getBoolean("isforeignkey");
    }

    public void setIsforeignkey(Boolean isforeignkey) {
        super.set("isforeignkey", isforeignkey);
    }

    public Boolean getDispInadd() {
        return super.getBoolean("dispinadd");
    }

    public void setDispInadd(Boolean dispInadd) {
        super.set("dispinadd", dispInadd);
    }

    public Integer getGridwidth() {
        return super.getInt("gridwidth");
    }

    public void setGridwidth(Integer gridwidth) {
        super.set("gridwidth", gridwidth);
    }

    public Boolean getGridmultirows() {
        return super.getBoolean("gridmultirows");
    }

    public void setGridmultirows(Boolean gridmultirows) {
        super.set("gridmultirows", gridmultirows);
    }

    public Integer getOrdernumingrid() {
        return super.getInt("ordernumingrid");
    }

    public void setOrdernumingrid(Integer ordernumingrid) {
        super.set("ordernumingrid", ordernumingrid);
    }
}
