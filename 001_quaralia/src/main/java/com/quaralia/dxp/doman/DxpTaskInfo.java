/*
 * Represents one task row in DXP_TASK_INFO, with a name, a configuration string, an attachment
 * guid, a type code and a publish flag. The table name is declared in upper case, while the keys
 * are camel case, such as taskName and publishStatus. The configuration is kept as a single
 * string, and this class does not parse it.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * 创建Silva 任务表
 */
@Entity(table = "DXP_TASK_INFO", id = "rowGuid")
public class DxpTaskInfo extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
     * rowGuid
     * 
     * @return
     */
    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    /**
     * taskName
     * 
     * @return
     */
    public String getTaskName() {
        return super.get("taskName");
    }

    public void setTaskName(String taskname) {
        super.set("taskName", taskname);
    }

    /**
     * taskConfig
     * 
     * @return
     */
    public String getTaskConfig() {
        return super.get("taskConfig");
    }

    public void setTaskConfig(String taskconfig) {
        super.set("taskConfig", taskconfig);
    }

    /**
     * taskAttachGuid
     * 
     * @return
     */
    public String getTaskAttachGuid() {
        return super.get("taskAttachGuid");
    }

    public void setTaskAttachGuid(String taskattachguid) {
        super.set("taskAttachGuid", taskattachguid);
    }

    /**
     * 任务类型: 1:dxpflow 2:synflow
     * 
     * @return
     */
    public String getTaskType() {
        // The type code is held as a String, so the values 1 and 2 listed in the Javadoc are
        // stored as text.
        return super.get("taskType");
    }

    public void setTaskType(String tasktype) {
        super.set("taskType", tasktype);
    }

    /**
     * 发布状态：0－未发布 1－已发布
     * 
     * @return
     */
    public int getPublishStatus() {
        // The primitive int return means the value must be present. If getInt yields null,
        // unboxing it throws NullPointerException.
        return super.getInt("publishStatus");
    }

    public void setPublishStatus(int publishstatus) {
        super.set("publishStatus", publishstatus);
    }
    
}
