/*
 * Joins a flow to a task as a row of DXP_FLOW_TASK_RELATION, keyed by rowGuid. It stores the flow
 * GUID under the lowercase key flowguid and the task GUID under taskGuid in the base entity's
 * key-value storage.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

@Entity(table = "DXP_FLOW_TASK_RELATION", id = "rowGuid")
public class DxpFlowTaskRelation extends BaseEntity implements Serializable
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

    public String getTaskGuid() {
        return super.get("taskGuid");
    }

    public void setTaskGuid(String taskGuid) {
        super.set("taskGuid", taskGuid);
    }
}
