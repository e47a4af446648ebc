/*
 * Exposes a Kafka data source through the same data-base API, with topics standing in for tables.
 * getTables and getAllTables ask DxpKafkaTopicService for the topic names of this data source's
 * id. Every column, time-sync, metadata and lookup method returns null, and checkDeadCycle returns
 * an empty string, so callers get no field, trigger or index information for Kafka sources.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.kafka.service.DxpKafkaTopicService;

import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * KAFKA实现
 *
 */
public class KafkaDataBaseApiImpl extends BaseDataBase implements DataBaseApi {

    /**
     * 获取topic名称
     *
     * @return
     */
    public List<String> getTables() {
        // A new service is created per call, and the lookup is keyed by the inherited ds's id.
        DxpKafkaTopicService topicService = new DxpKafkaTopicService();
        return topicService.getTopicNameListByKafka(this.ds.getDsID());
    }

    @Override
    public List<DxpTableField> getFields(String tableName) {
        return null;
    }

    /**
     * 获取所有的时间戳字段
     *
     * @param tableName
     */
    public List<String> getTimeFields(String tableName) {
        return null;
    }

    /**
     * 创建时间戳关联表
     *
     * @return
     */
    public String createTimeRelateTable() {
        return null;
    }

    /**
     * 判断表是否存在
     *
     * @param tableName
     * @return
     */
    @Override
    public Boolean isExistTable(String tableName) {
        return null;
    }

    /**
     * 获取相应的入库对象
     *
     * @return
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        return null;
    }

    /**
     * 获取执行时获取表之间的同步信息
     *
     * @return
     */
    public String getTimeEnvSql(String rowguid) {
        return null;
    }


    /**
     * 获取时间戳增量同步的inputsql
     *
     * @param timefield
     * @param fromTable
     * @return
     */
    @Override
    public String getTimeInputSql(String timefield, String fromTable, String SchemaName) {
        return null;
    }


    /**
     * 获取触发器的MD5关系
     *
     * @return
     */
    public String getTriggerHash(String tableName) {
        return null;
    }


    @Override
    public String checkDeadCycle(String fromTable, String targetTable, String targetdsname, String targetdsid, List<ColumnLink> columnLinks) {
        // This returns an empty string rather than null, unlike the other stubs.
        return "";
    }

    /**
     * 获取索引信息
     * @param tableName
     * @return
     */
    @Override
    public List<String> getIndexInfo(String tableName) {
        return null;
    }

    /**
     * 获取触发器信息
     * @param tableName
     * @return
     */
    @Override
    public JSONObject getTriggerInfo(String tableName) {
        return null;
    }

    /**
     * 获取源数据库中的存储过程
     *
     * @param table
     * @return
     */
    public List<String> getProcedure(String table) {
        return null;
    }
    /**
     * 读取所有的topic名称
     */
    public List<String> getAllTables() {
        DxpKafkaTopicService topicService = new DxpKafkaTopicService();
        // This is the same topic lookup as getTables, so both return the same list.
        return topicService.getTopicNameListByKafka(this.ds.getDsID());
    }

    public List<String> getAllTablesByCondition(String tableName) {
        return null;
    }


    public List<Record> getAllTablesRecord() {
        return null;
    }


    /**
     * 获取表的字段名称
     *
     * @param tableName
     * @return
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        return null;
    }
}
