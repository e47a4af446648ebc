/*
 * Models a flow group as a row of DXP_FLOW_GROUP, keyed by rowGuid, with a name, a parent GUID, an
 * operate date and two org GUIDs. Values live in the base entity's key-value storage under
 * mixed-case keys.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "DXP_FLOW_GROUP", id = "rowGuid")
public class DxpFlowGroup extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    public String getGroupName() {
        return super.get("groupName");
    }

    public void setGroupName(String groupName) {
        super.set("groupName", groupName);
    }

    public String getParentGuid() {
        return super.get("parentGuid");
    }

    public void setParentGuid(String parentGuid) {
        super.set("parentGuid", parentGuid);
    }

    /**
     * Here the setter comes before the getter; both use the key operateDate, and the getter reads
     * it through getDate.
     */
    public void setOperateDate(Date operateDate) {
        super.set("operateDate", operateDate);
    }

    public Date getOperateDate() {
        return super.getDate("operateDate");
    }

    public String getOuGuid() {
        return super.get("ouGuid");
    }

    public void setOuGuid(String ouGuid) {
        super.set("ouGuid", ouGuid);
    }

    public String getBaseOuGuid() {
        return super.get("baseOuGuid");
    }

    public void setBaseOuGuid(String baseOuGuid) {
        super.set("baseOuGuid", baseOuGuid);
    }
}
