/*
 * Configures a dimension table for a task: the DataBase source, the table and mapping table names,
 * the field list, and settings for parallelism, caching, partitioning, error count and thread pool
 * size. getPrimarykey and getFieldLink rebuild their results from fieldlinkList on every call, so
 * the list must be set before either is used. Parallelism and the cache values are held as strings
 * here, while the sink and source classes hold parallelism as an int.
 */
package com.quaralia.dxp.platform.sdk.domain;

import com.quaralia.dxp.util.JsonUtil;

import java.util.List;

public class DxpSdkTaskDimensionTable
{
    /**
     * 数据源名称 
     */
    private DataBase dataSouce;

    /**
     * source对应的表名
     */
    private String tablename;

    /**
     * source对应的映射表名
     */
    private String mappingtable;

    /**
     * Source字段
     */
    private List<DxpSdkTaskFieldLink> fieldlinkList;

    /**
     * 并行度
     */
    private String parallel;

    /**
     * 缓存策略
     */
    private String cachePolicy;

    /**
     * 缓存记录条数
     */
    private String cacheSize;

    /**
     * 缓存时间
     */
    private String cacheTime;

    /**
     * 是否自动分区
     */
    private String is_partition;

    /**
     * 发生错误记录数
     */
    private int errornum;

    /**
     * 线程池数量
     */
    private int threadpoolsize;

    /**
     * 主键字段
     */
    private String primarykey;

    /**
     * Source字段json字符串
     */
    private String fieldLink;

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

    public String getParallel() {
        return parallel;
    }

    public void setParallel(String parallel) {
        this.parallel = parallel;
    }

    public String getCachePolicy() {
        return cachePolicy;
    }

    public void setCachePolicy(String cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public String getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(String cacheSize) {
        this.cacheSize = cacheSize;
    }

    public String getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(String cacheTime) {
        this.cacheTime = cacheTime;
    }

    public String getIs_partition() {
        return is_partition;
    }

    public void setIs_partition(String is_partition) {
        this.is_partition = is_partition;
    }

    public int getErrornum() {
        return errornum;
    }

    public void setErrornum(int errornum) {
        this.errornum = errornum;
    }

    public int getThreadpoolsize() {
        return threadpoolsize;
    }

    public void setThreadpoolsize(int threadpoolsize) {
        this.threadpoolsize = threadpoolsize;
    }

    /**
     * Joins, with commas and in list order, the names of the links whose getFieldPk is true. For
     * links a (key), b and c (key), the loop builds "a,c," and the trim below gives "a,c". With no
     * key links the result is "", and a name flagged twice appears twice.
     */
    public String getPrimarykey() {
        String primarykey = "";
        for (DxpSdkTaskFieldLink fieldLink : fieldlinkList) {
            if (fieldLink.getFieldPk()) {
                primarykey += fieldLink.getFiledname() + ",";
            }
        }
        // Drops the single trailing comma the loop leaves behind. An empty result skips this step.
        if (primarykey.endsWith(",")) {
            primarykey = primarykey.substring(0, primarykey.length() - 1);
        }
        return primarykey;
    }

    /**
     * Serializes the current fieldlinkList through JsonUtil, so the JSON follows any later change
     * to the list.
     */
    public String getFieldLink() {
        return JsonUtil.listToJson(fieldlinkList);
    }

}
