/*
 * Describes one exchange type as a row of dxp_exchange_type, keyed by rowguid. A row holds a name,
 * a source and a target data source type, and the template that serves that pair, given by name,
 * code, class and description. Accessors read and write lowercase column keys through the base
 * entity's get and set, and the class keeps no fields apart from the serial version. It declares
 * Cloneable but overrides no clone method itself.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

@Entity(table = "dxp_exchange_type", id = "rowguid")
public class DxpExchangeType extends BaseEntity implements Cloneable
{

    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    
    public String getRowguid() {
        return super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }
    /**
     *名称
     */
    public String getName() {
        return super.get("name");
    }

    public void setName(String name) {
        super.set("name", name);
    }
    /**
     *源DsType
     */
    public String getFromDsType() {
        return super.get("fromdstype");
    }

    public void setFromDsType(String fromdstype) {
        super.set("fromdstype", fromdstype);
    }
    /**
     *目标DsType
     */
    public String getTargetDsType() {
        return super.get("targetdstype");
    }

    public void setTargetDsType(String targetdstype) {
        super.set("targetdstype", targetdstype);
    }
    /**
     *模板名称
     */
    public String getTemplateName() {
        return super.get("templatename");
    }

    public void setTemplateName(String templatename) {
        super.set("templatename", templatename);
    }
    /**
     *模板编码
     */
    public String getTemplateCode() {
        return super.get("templatecode");
    }

    public void setTemplateCode(String templatecode) {
        super.set("templatecode", templatecode);
    }
    /**
     *模板类
     */
    public String getTemplateClass() {
        // The template class is kept as a plain string; nothing here loads or checks it.
        return super.get("templateclass");
    }

    public void setTemplateClass(String templateclass) {
        super.set("templateclass", templateclass);
    }
    /**
     *模板描述
     */
    public String getTemplateDesc() {
        return super.get("templatedesc");
    }

    public void setTemplateDesc(String templatedesc) {
        super.set("templatedesc", templatedesc);
    }
    
    /**
     * 插入时间
     */
    public Date getInsertDate() {
        // Cast straight to Date from get, so a value of another type under insertdate throws
        // ClassCastException here.
        return (Date) super.get("insertdate");
    }

    public void setInsertDate(Date insertdate) {
        super.set("insertdate", insertdate);
    }
}
