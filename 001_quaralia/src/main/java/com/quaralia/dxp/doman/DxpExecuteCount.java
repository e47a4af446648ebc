/*
 * Keeps success and failure counts for a flow as a row of dxp_executecount, with a record time
 * held as a string and an update time held as a Date. All values pass through the base entity's
 * get, getLong, getDate and set under lowercase keys.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

@Entity(table = "dxp_executecount", id = "rowguid")
public class DxpExecuteCount extends BaseEntity implements Cloneable
{

    private static final long serialVersionUID = 1L;


    public String getRowguid() {
        return super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }
    
    public String getFlowguid() {
        return super.get("flowguid");
    }

    public void setFlowguid(String flowguid) {
        super.set("flowguid", flowguid);
    }

    /**
     * Failure and success counts are separate Long columns; nothing here keeps them in step with
     * each other or with a total.
     */
    public Long getFailureCount() {
        return super.getLong("failurecount");
    }

    public void setFailureCount(Long failurecount) {
        super.set("failurecount", failurecount);
    }
    
    public Long getSuccessCount() {
        return super.getLong("successcount");
    }

    public void setSuccessCount(Long successcount) {
        super.set("successcount", successcount);
    }
    
    
    /**
     * 记录日期
     */
    public String getRecordtime() {
        return super.get("recordtime");
    }

    public void setRecordtime(String recordtime) {
        super.set("recordtime", recordtime);
    }
    
    /**
     * 更新日期
     */
    public Date getUpdateTime() {
        return super.getDate("updatetime");
    }

    public void setUpdateTime(Date updatetime) {
        super.set("updatetime", updatetime);
    } 
    

   
}
