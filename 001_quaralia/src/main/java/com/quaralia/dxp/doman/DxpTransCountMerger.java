/*
 * Holds per-flow transfer statistics in DXP_TRANSCOUNT_MERGER. It stores success and error totals,
 * each split into insert, update and delete counts, plus total volume, total time, a cycle label,
 * a merger time and an update timestamp. Counts are Long and volume is Double, all read through
 * the generic get, while cycle and mergertime use getStr and updatetime uses getDate. No getter
 * sums the split counts, so totals and parts are stored independently and nothing here keeps them
 * consistent.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 节点传输量统计历史表
 * 
 *
 */
@Entity(table = "DXP_TRANSCOUNT_MERGER", id = "rowguid")
public class DxpTransCountMerger extends BaseEntity implements Serializable {

    /**
     * A fixed serialVersionUID, unlike the value 1 used by the other entities. Changing it makes
     * instances serialised under the current value fail to deserialise.
     */
    private static final long serialVersionUID = 4433362826503546445L;

    /**
     * 唯一标识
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
     * 流程Guid
     * 
     * @return
     */
    public String getFlowGuid() {
        return super.get("flowguid");
    }

    public void setFlowGuid(String flowguid) {
        super.set("flowguid", flowguid);
    }

    /**
     * 成功数据总量
     * 
     * @return
     */
    public Long getTotalSuccess() {
        // Returned exactly as stored. For example, successInsert 3, successUpdate 2 and
        // successDelete 1 do not make this 6 unless a caller sets it to 6.
        return super.get("totalSuccess");
    }

    public void setTotalSuccess(Long totalsuccess) {
        super.set("totalSuccess", totalsuccess);
    }

    /**
     * 成功插入数据量
     * 
     * @return
     */
    public Long getSuccessInsert() {
        return super.get("successInsert");
    }

    public void setSuccessInsert(Long successinsert) {
        super.set("successInsert", successinsert);
    }
    
    public Long getSuccessUpdate() {
        return super.get("successUpdate");
    }

    public void setSuccessUpdate(Long successupdate) {
        super.set("successUpdate", successupdate);
    }
    
    public Long getSuccessDelete() {
        return super.get("successDelete");
    }

    public void setSuccessDelete(Long successdelete) {
        super.set("successDelete", successdelete);
    }

    /**
     * 错误数据总量
     * 
     * @return
     */
    public Long getTotalError() {
        return super.get("totalError");
    }

    public void setTotalError(Long totalerror) {
        super.set("totalError", totalerror);
    }

    /**
     * 错误插入数据量
     * 
     * @return
     */
    public Long getErrorInsert() {
        return super.get("errorInsert");
    }

    public void setErrorInsert(Long errorinsert) {
        super.set("errorInsert", errorinsert);
    }
    public Long getErrorUpdate() {
        return super.get("errorUpdate");
    }

    public void setErrorUpdate(Long errorupdate) {
        super.set("errorUpdate", errorupdate);
    }
    public Long getErrorDelete() {
        return super.get("errorDelete");
    }

    public void setErrorDelete(Long errordelete) {
        super.set("errorDelete", errordelete);
    }

    /**
     * 传输总容量：Mb
     * 
     * @return
     */
    public Double getTotalLength() {
        // Held as a Double, so a fractional volume such as 1.5 is kept, while the other counters
        // are whole Longs.
        return super.get("totalLength");
    }

    public void setTotalLength(Double totallength) {
        super.set("totalLength", totallength);
    }

    /**
     * 传输总时间：s
     * 
     * @return
     */
    public Long getTotalSeconds() {
        return super.get("totalSeconds");
    }

    public void setTotalSeconds(Long totalseconds) {
        super.set("totalSeconds", totalseconds);
    }

    /**
     * 运行时间点
     * 
     * @return
     */
    public String getCycle() {
        // Cycle and merger time are text read with getStr, so their format is whatever callers
        // store. Only updatetime is a real Date.
        return super.getStr("cycle");
    }
    public void setCycle(String cycle) {
        super.set("cycle", cycle);
    }
    
    /**
     * Mergertime
     * 
     * @return
     */
    public String getMergerTime() {
        return super.getStr("mergertime");
    }
    public void setMergerTime(String mergerTime) {
        super.set("mergertime", mergerTime);
    }
    
    /**
     * 更新时间
     * 
     * @return
     */
    public Date getUpdateTime() {
        return super.getDate("updatetime");
    }
    public void setUpdateTime(Date updatetime) {
        super.set("updatetime", updatetime);
    }

    
}
