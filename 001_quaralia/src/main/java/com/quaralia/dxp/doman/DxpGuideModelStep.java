/*
 * Keeps one step of a guide model as a row of dxp_guidemodel_step, keyed by rowGuid, linking a
 * step id to a model GUID and holding that step's configuration as text. Each accessor reads or
 * writes the base entity's storage under one fixed key.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "dxp_guidemodel_step", id = "rowGuid")
public class DxpGuideModelStep extends BaseEntity implements Cloneable
{

    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    
    public String getRowguid() {
        return super.get("rowGuid");
    }

    public void setRowguid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }
    /**
     *步骤Id
     */
    public String getStepId() {
        return super.get("stepId");
    }

    public void setStepId(String stepId) {
        super.set("stepId", stepId);
    }
    /**
     *模型guid
     */
    public String getModelguid() {
        return super.get("modelguid");
    }

    public void setModelguid(String modelguid) {
        super.set("modelguid", modelguid);
    }
    /**
     *步骤配置
     */
    public String getStepConfig() {
        // The configuration is opaque text to this class, stored under the key stepconfig.
        return super.get("stepconfig");
    }

    public void setStepConfig(String stepconfig) {
        super.set("stepconfig", stepconfig);
    }
   
}
