/*
 * Records a link from one flow to another as a row of DXP_FLOW_RELATE, keyed by rowGuid, with the
 * time of the link and a flow type. Values sit in the base entity's storage; flowguid and
 * relateflowguid use lowercase keys, while relateTime and flowType keep camel case.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "DXP_FLOW_RELATE", id = "rowGuid")
public class DxpFlowRelate extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    public String getFlowGuid() {
        return super.get("flowguid");
    }
    
    public void setFlowGuid(String flowguid) {
        super.set("flowguid", flowguid);
    }

    public String getRelateFlowguid() {
        return super.get("relateflowguid");
    }
    
    public void setRelateFlowguid(String relateflowguid) {
        super.set("relateflowguid", relateflowguid);
    }
    
    /**
     * Cast straight to Date from get, so the stored relateTime must be a Date.
     */
    public Date getRelateTime() {
        return (Date) super.get("relateTime");
    }

    public void setRelateTime(Date relateTime) {
        super.set("relateTime", relateTime);
    }
    
    public String getFlowType() {
        return super.get("flowType");
    }

    public void setFlowType(String flowType) {
        super.set("flowType", flowType);
    }
}
