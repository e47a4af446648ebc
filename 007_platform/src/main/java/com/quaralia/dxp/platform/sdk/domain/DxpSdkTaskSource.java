/*
 * Configures what a task reads. It holds the data type and DataBase named kafkaType and kafkaDs,
 * plus a topic, encoding and read mode, a mapping table and field list, and offset settings. It
 * also holds watermark settings, parallelism, a time zone and a group id. Most accessors store and
 * return their fields unchanged. getFieldLink instead derives JSON from fieldlinkList on each
 * call.
 */
package com.quaralia.dxp.platform.sdk.domain;

import com.quaralia.dxp.util.JsonUtil;

import java.util.List;

public class DxpSdkTaskSource
{
    /**
     * 数据类型
     */
    private String kafkaType;

    /**
     * 数据源名称 
     */
    private DataBase kafkaDs;

    /**
     * source对应的topic
     */
    private String topic;

    /**
     * 编码方式
     */
    private String encodeType;

    /**
     * 读取方式
     */
    private String readType;

    /**
     * source对应的映射表名
     */
    private String mappingtable;

    /**
     * Source字段
     */
    private List<DxpSdkTaskFieldLink> fieldlinkList;

    /**
     * 偏移量
     */
    private String offsettype;

    /**
     * 指定偏移量
     */
    private String offsettime;

    /**
     * 水印
     */
    private String timefeatures;

    /**
     * 水印字段
     */
    private String timeFeaturesColumn;
    
    /**
     * 水印时间
     */
    private int timeSleepTime;

    /**
     * 并行度
     */
    private int parallel;

    /**
     * 时区
     */
    private String timeZone;

    /**
     * 组id
     */
    private String group;

    /**
     * Source字段json字符串
     */
    private String fieldLink;

    public String getKafkaType() {
        return kafkaType;
    }

    public void setKafkaType(String kafkaType) {
        this.kafkaType = kafkaType;
    }

    public DataBase getKafkaDs() {
        return kafkaDs;
    }

    public void setKafkaDs(DataBase kafkaDs) {
        this.kafkaDs = kafkaDs;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(String encodeType) {
        this.encodeType = encodeType;
    }

    public String getReadType() {
        return readType;
    }

    public void setReadType(String readType) {
        this.readType = readType;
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

    public String getOffsettype() {
        return offsettype;
    }

    public void setOffsettype(String offsettype) {
        this.offsettype = offsettype;
    }

    /**
     * offsettime goes with offsettype and, per the field comments, gives a specified offset. It is
     * a string, and nothing here parses it.
     */
    public String getOffsettime() {
        return offsettime;
    }

    public void setOffsettime(String offsettime) {
        this.offsettime = offsettime;
    }

    /**
     * timefeatures, timeFeaturesColumn and timeSleepTime together describe the watermark: a
     * setting, the column it uses, and a time value. The time value is an int that defaults to 0.
     */
    public String getTimefeatures() {
        return timefeatures;
    }

    public void setTimefeatures(String timefeatures) {
        this.timefeatures = timefeatures;
    }

    /**
     * Parallelism is an int here, 0 until set, as in DxpSdkTaskSink.
     */
    public int getParallel() {
        return parallel;
    }

    public void setParallel(int parallel) {
        this.parallel = parallel;
    }

    /**
     * The time zone is stored as free text, with no zone id validation here.
     */
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns JSON built by JsonUtil from the current fieldlinkList, so later changes to the list
     * show up on the next call.
     */
    public String getFieldLink() {
        return JsonUtil.listToJson(fieldlinkList);
    }

    public String getTimeFeaturesColumn() {
        return timeFeaturesColumn;
    }

    public void setTimeFeaturesColumn(String timeFeaturesColumn) {
        this.timeFeaturesColumn = timeFeaturesColumn;
    }

    public int getTimeSleepTime() {
        return timeSleepTime;
    }

    public void setTimeSleepTime(int timeSleepTime) {
        this.timeSleepTime = timeSleepTime;
    }

    /**
     * The group id is a plain string passed through unchanged.
     */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

}
