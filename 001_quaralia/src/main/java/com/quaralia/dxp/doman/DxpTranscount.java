/*
 * Holds the counts for one batch of one flow and maps them to the DXP_TRANSCOUNT table, keyed by
 * rowGuid. The counts are successes and failures, each split into insert, update and delete, plus
 * their totals, a total data length and an elapsed time in seconds. Every accessor reads or writes
 * a named value through BaseEntity's get and set, so all state lives in the inherited key-value
 * store and the class has no fields of its own. The keys are spelled exactly as in the code,
 * mixing camel case such as "batchNum" with lower case such as "flowguid", so direct queries on
 * the store must use the same spelling.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

@Entity(table = "DXP_TRANSCOUNT", id = "rowGuid")
public class DxpTranscount extends BaseEntity implements Serializable
{

    /**
     * Fixed serial version for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String id) {
        super.set("rowGuid", id);
    }

    public String getFlowGuid() {
        return super.get("flowguid");
    }

    public void setFlowGuid(String flowId) {
        super.set("flowguid", flowId);
    }

    public String getBatchNum() {
        return super.get("batchNum");
    }

    public void setBatchNum(String batchNum) {
        super.set("batchNum", batchNum);
    }

    //获取事务处理成功数量 
    public long getTotalSuccess() {
        return super.get("totalSuccess");
    }

    //设置事务处理成功数量 
    public void setTotalSuccess(long totalSuccess) {
        // The setter stores only the value passed in, and no setter here adds the insert, update
        // and delete figures together. Callers must keep totalSuccess equal to the sum of its
        // parts themselves, for example 7 inserts, 2 updates and 1 delete give 10.
        super.set("totalSuccess", totalSuccess);
    }

    //获取事务中新增成功数量 
    public long getSuccessInsert() {
        return super.get("successInsert");
    }

    //设置事务中新增成功数量 
    public void setSuccessInsert(long successInsert) {
        super.set("successInsert", successInsert);
    }

    //获取事务中修改成功数量 
    public long getSuccessUpdate() {
        return super.get("successUpdate");
    }

    //设置事务中修改成功数量 
    public void setSuccessUpdate(long successUpdate) {
        super.set("successUpdate", successUpdate);
    }

    //获取事务中删除成功数量 
    public long getSuccessDelete() {
        return super.get("successDelete");
    }

    //设置事务中删除成功数量 
    public void setSuccessDelete(long successDelete) {
        super.set("successDelete", successDelete);
    }

    //获取事务处理失败数量 
    public long getTotalError() {
        return super.get("totalError");
    }

    //设置事务处理失败数量 
    public void setTotalError(long totalError) {
        // Like totalSuccess, this total is stored separately from errorInsert, errorUpdate and
        // errorDelete and is never recomputed from them.
        super.set("totalError", totalError);
    }

    //获取事务中新增失败数量 
    public long getErrorInsert() {
        return super.get("errorInsert");
    }

    //设置事务中新增失败数量 
    public void setErrorInsert(long errorInsert) {
        super.set("errorInsert", errorInsert);
    }

    //获取事务中修改失败数量 
    public long getErrorUpdate() {
        return super.get("errorUpdate");
    }

    //设置事务中修改失败数量 
    public void setErrorUpdate(long errorUpdate) {
        super.set("errorUpdate", errorUpdate);
    }

    //获取事务中删除失败数量 
    public long getErrorDelete() {
        return super.get("errorDelete");
    }

    //设置事务中删除失败数量 
    public void setErrorDelete(long errorDelete) {
        super.set("errorDelete", errorDelete);
    }

    //获取事务处理数据总数 
    public double getTotalLength() {
        // This value is a double while every count above is a long, so passing a long such as 1024
        // to the setter widens it to 1024.0.
        return super.get("totalLength");
    }

    //设置事务处理数据总数 
    public void setTotalLength(double totalLength) {
        super.set("totalLength", totalLength);
    }

    //获取事务所用时间
    public long getTotalSeconds() {
        return super.get("totalSeconds");
    }

    public void setTotalSeconds(long totalSeconds) {
        // The value is stored as given with no unit conversion; callers must pass whole seconds to
        // match the getter's description.
        super.set("totalSeconds", totalSeconds);
    }

}
