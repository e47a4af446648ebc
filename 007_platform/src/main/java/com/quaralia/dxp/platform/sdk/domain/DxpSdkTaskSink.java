/*
 * Configures where a task writes. It holds a DataBase target with a table name or topic, a mapping
 * table, the field list and an update mode, plus parallelism and print settings for time, count
 * and mode. Apart from getFieldLink, every getter returns its field as stored and every setter
 * stores its argument without checks.
 */
package com.quaralia.dxp.platform.sdk.domain;

import com.quaralia.dxp.util.JsonUtil;

import java.util.List;

public class DxpSdkTaskSink
{
    /**
     * 数据源名称 
     */
    private DataBase dataSouce;

    /**
     * sink对应的表名
     */
    private String tablename;

    /**
     * sink对应的topic
     */
    private String topic;

    /**
     * sink对应的映射表名
     */
    private String mappingtable;

    /**
     * Sink字段
     */
    private List<DxpSdkTaskFieldLink> fieldlinkList;

    /**
     * 更新方式
     */
    private String updatemode;

    /**
     * 并行度
     */
    private int parallel;

    /**
     * 打印时间
     */
    private int printtime;
    
    /**
     * 打印条数
     */
    private int printcount;
    
    /**
     * 打印模式
     */
    private String printtype;
    
    public DataBase getDataSouce() {
        return dataSouce;
    }

    public void setDataSouce(DataBase dataSouce) {
        this.dataSouce = dataSouce;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getMappingtable() {
        return mappingtable;
    }

    public void setMappingtable(String mappingtable) {
        this.mappingtable = mappingtable;
    }

    public List<DxpSdkTaskFieldLink> getFieldlinkList() {
        return fieldlinkList;
    }

    public void setFieldlinkList(List<DxpSdkTaskFieldLink> fieldlinkList) {
        this.fieldlinkList = fieldlinkList;
    }

    public String getUpdatemode() {
        return updatemode;
    }

    public void setUpdatemode(String updatemode) {
        this.updatemode = updatemode;
    }

    /**
     * An int here, 0 when unset, while DxpSdkTaskDimensionTable keeps its parallelism as a string.
     */
    public int getParallel() {
        return parallel;
    }

    public void setParallel(int parallel) {
        this.parallel = parallel;
    }

    /**
     * printtime, printcount and printtype are stored as given. Their units and allowed modes are
     * not fixed by this class.
     */
    public int getPrinttime() {
        return printtime;
    }

    public void setPrinttime(int printtime) {
        this.printtime = printtime;
    }

    public int getPrintcount() {
        return printcount;
    }

    public void setPrintcount(int printcount) {
        this.printcount = printcount;
    }

    public String getPrinttype() {
        return printtype;
    }

    public void setPrinttype(String printtype) {
        this.printtype = printtype;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Built from fieldlinkList on each call through JsonUtil, so there is no stored JSON to keep
     * in step with the list.
     */
    public String getFieldLink() {
        return JsonUtil.listToJson(fieldlinkList);
    }
}
