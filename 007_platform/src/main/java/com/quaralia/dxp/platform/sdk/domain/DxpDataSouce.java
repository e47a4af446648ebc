/*
 * Plain holder for one listed data source: its id, name and database type, plus the id and display
 * name of its logical node, all text and null until set.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * A data source as the TONG back end lists it.
 */
public class DxpDataSouce
{
    private String id;

    private String name;

    private String dbType;

    /**
     * The node is given both by id and by name, and nothing here keeps the two in step.
     */
    private String logicNodeId;

    private String logicNodeName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getLogicNodeId() {
        return logicNodeId;
    }

    public void setLogicNodeId(String logicNodeId) {
        this.logicNodeId = logicNodeId;
    }

    public String getLogicNodeName() {
        return logicNodeName;
    }

    public void setLogicNodeName(String logicNodeName) {
        this.logicNodeName = logicNodeName;
    }
}
