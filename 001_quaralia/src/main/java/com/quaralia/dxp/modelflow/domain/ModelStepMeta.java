/*
 * Plain mutable holder filled and read through its setters and getters with no checks, copies or
 * defaults, so every field is null until it is set. Getters hand out the very list, record or JSON
 * object that was set. A caller that changes a returned list therefore changes the step for every
 * other holder of it.
 */
package com.quaralia.dxp.modelflow.domain;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;

import java.util.List;

/**
 * One step of a model flow: its designer node (id, name, type, class path, location), its settings,
 * the fields it outputs, the SQL (Hive and Presto forms) it stands for and, for algorithm steps,
 * the DAG step JSON. The neighbours are named by fromGuid/toGuid; hops join the step objects.
 */
public class ModelStepMeta
{
    private String stepId;
    private String stepName;
    private String stepType;
    private String stepClassPath;
    private String pluginType;
    /**
     * Only the guid strings of the neighbours are kept; nothing here checks that they name
     * existing steps.
     */
    private String fromGuid;
    private String toGuid;
    /**
     * x and y have setters but no getters, so they can be written here and not read back.
     */
    private String x;
    private String y;
    private Record stepValue;
    private Record params;
    private List<Record> fields;
    /**
     * sql and prestosql are separate lists; nothing here keeps them the same length or in the same
     * order.
     */
    private List<String> sql;
    private List<String> prestosql;
    /**
     * Stays null unless a caller sets it, so readers of non-algorithm steps must expect null.
     */
    private JSONObject algorithmJson;

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getStepClassPath() {
        return stepClassPath;
    }

    public void setStepClassPath(String stepClassPath) {
        this.stepClassPath = stepClassPath;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getFromGuid() {
        return fromGuid;
    }

    public void setFromGuid(String fromGuid) {
        this.fromGuid = fromGuid;
    }

    public String getToGuid() {
        return toGuid;
    }

    public void setToGuid(String toGuid) {
        this.toGuid = toGuid;
    }

    public void setX(String x) {
        this.x = x;
    }

    public void setY(String y) {
        this.y = y;
    }

    public Record getStepValue() {
        return stepValue;
    }

    public void setStepValue(Record stepValue) {
        this.stepValue = stepValue;
    }

    public Record getParams() {
        return params;
    }

    public void setParams(Record params) {
        this.params = params;
    }

    public List<Record> getFields() {
        return fields;
    }

    public void setFields(List<Record> fields) {
        this.fields = fields;
    }

    public List<String> getSql() {
        return sql;
    }

    public void setSql(List<String> sql) {
        this.sql = sql;
    }

    public List<String> getPrestosql() {
        return prestosql;
    }

    public void setPrestosql(List<String> prestosql) {
        this.prestosql = prestosql;
    }

    public JSONObject getAlgorithmJson() {
        return algorithmJson;
    }

    public void setAlgorithmJson(JSONObject algorithmJson) {
        this.algorithmJson = algorithmJson;
    }

}
