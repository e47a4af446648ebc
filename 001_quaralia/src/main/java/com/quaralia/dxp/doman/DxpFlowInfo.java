/*
 * Stores the full definition of one data flow as a row of DXP_FLOW_INFO, keyed by rowGuid, reading
 * and writing every value through the base entity's typed getters and set under a fixed key. A row
 * carries the flow's name, config text, attachment, type and node, and its generate and publish
 * status and dates. It also holds source and target orgs, data source ids and tables, Hive, Presto
 * and Livy settings, and heap sizes. Further values cover message queue and subscription settings,
 * group and model links, and algorithm JSON with its run GUID.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "DXP_FLOW_INFO", id = "rowGuid")
public class DxpFlowInfo extends BaseEntity implements Serializable
{

    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    public String getFlowName() {
        return super.get("flowName");
    }

    public void setFlowName(String flowName) {
        super.set("flowName", flowName);
    }

    /**
     * The flow configuration is kept as one text value, and this class does not parse it.
     */
    public String getFlowConfig() {
        return super.get("flowConfig");
    }

    public void setFlowConfig(String flowConfig) {
        super.set("flowConfig", flowConfig);
    }

    public String getFlowAttachGuid() {
        return super.get("flowAttachGuid");
    }

    public void setFlowAttachGuid(String flowAttachGuid) {
        super.set("flowAttachGuid", flowAttachGuid);
    }
    
    public String getFlowType() {
        return super.get("flowType");
    }

    public void setFlowType(String flowType) {
        super.set("flowType", flowType);
    }

    public String getNodeGuid() {
        return super.get("nodeGuid");
    }

    public void setNodeGuid(String nodeGuid) {
        super.set("nodeGuid", nodeGuid);
    }

    /**
     * Generate and publish status each have their own Integer column and are set independently;
     * nothing here ties one to the other or to generateDate.
     */
    public Integer getGenerateStatus() {
        return super.getInt("generateStatus");
    }

    public void setGenerateStatus(Integer generateStatus) {
        super.set("generateStatus", generateStatus);
    }

    public Integer getPublishStatus() {
        return super.getInt("publishStatus");
    }

    public void setPublishStatus(Integer publishStatus) {
        super.set("publishStatus", publishStatus);
    }

    public String getSourceOuGuid() {
        return super.get("sourceOuGuid");
    }

    public void setSourceOuGuid(String sourceOuGuid) {
        super.set("sourceOuGuid", sourceOuGuid);
    }

    public String getTargetOuGuid() {
        return super.get("targetOuGuid");
    }

    public void setTargetOuGuid(String targetOuGuid) {
        super.set("targetOuGuid", targetOuGuid);
    }

    /**
     * getFlowMd5 and setTFlowMd5 both use the key flowmd5; the value is stored as given, and
     * nothing here computes the digest.
     */
    public String getFlowMd5() {
        return super.get("flowmd5");
    }

    public void setTFlowMd5(String flowmd5) {
        super.set("flowmd5", flowmd5);
    }

    public void setGenerateDate(Date generateDate) {
        super.set("generateDate", generateDate);
    }

    public Date getGenerateDate() {
        return super.getDate("generateDate");
    }

    public void setOperateDate(Date operateDate) {
        super.set("operateDate", operateDate);
    }

    public Date getOperateDate() {
        return super.getDate("operateDate");
    }

    public String getLivyPath() {
        return super.get("livyPath");
    }

    public void setLivyPath(String livyPath) {
        super.set("livyPath", livyPath);
    }

    public String getHdpType() {
        return super.get("hdpType");
    }

    public void setHdpType(String hdpType) {
        super.set("hdpType", hdpType);
    }

    /**
     * The heap settings xms and xmx are exposed as primitive int, unlike the boxed Integer
     * statuses, and their numbers are stored as given, with no unit attached.
     */
    public int getXms() {
        return super.getInt("xms");
    }

    public void setXms(int xms) {
        super.set("xms", xms);
    }

    public int getXmx() {
        return super.getInt("xmx");
    }

    public void setXmx(int xmx) {
        super.set("xmx", xmx);
    }

    public String getGroupGuid() {
        return super.get("groupGuid");
    }

    public void setGroupGuid(String groupGuid) {
        super.set("groupGuid", groupGuid);
    }

    public String getIntegrationType() {
        return super.get("integrationType");
    }

    public void setIntegrationType(String integrationType) {
        super.set("integrationType", integrationType);
    }

    /**
     * Source and target data source ids are Longs, while the Hive and Presto ids below are
     * Integers.
     */
    public Long getFromDsid() {
        return super.getLong("fromdsid");
    }

    public void setFromDsid(Long fromdsid) {
        super.set("fromdsid", fromdsid);
    }

    public Long getTargetDsid() {
        return super.getLong("targetdsid");
    }

    public void setTargetDsid(Long targetdsid) {
        super.set("targetdsid", targetdsid);
    }

    /**
     * Reads hivedsid by casting get to Integer rather than using getInt, so a stored value of
     * another numeric type, such as Long, throws ClassCastException.
     */
    public Integer getHiveDsid() {
        return (Integer) super.get("hivedsid");
    }

    public void setHiveDsid(Integer hivedsid) {
        super.set("hivedsid", hivedsid);
    }

    public String getHiveSql() {
        return super.get("hiveSql");
    }

    public void setHiveSql(String hiveSql) {
        super.set("hiveSql", hiveSql);
    }

    /**
     * Subscription type, tables and group id are strings under the lowercase keys subscribetype,
     * fromtable, targettable and groupid, while most other keys here keep camel case.
     */
    public String getSubscribetype() {
        return super.get("subscribetype");
    }

    public void setSubscribetype(String subscribetype) {
        super.set("subscribetype", subscribetype);
    }

    public String getFromTable() {
        return super.get("fromtable");
    }

    public void setFromTable(String fromtable) {
        super.set("fromtable", fromtable);
    }

    public String getTargetTable() {
        return super.get("targettable");
    }

    public void setTargetTable(String targettable) {
        super.set("targettable", targettable);
    }

    public String getGroupId() {
        return super.get("groupid");
    }

    public void setGroupId(String groupid) {
        super.set("groupid", groupid);
    }

    /**
     * The message queue type is kept as an Integer code under msmqtype.
     */
    public Integer getMsmQType() {
        return super.getInt("msmqtype");
    }

    public void setMsmQType(Integer msmqtype) {
        super.set("msmqtype", msmqtype);
    }

    public String getOuGuid() {
        return super.get("ouGuid");
    }

    public void setOuGuid(String ouGuid) {
        super.set("ouGuid", ouGuid);
    }

    public String getBaseOuGuid() {
        return super.get("baseOuGuid");
    }

    public void setBaseOuGuid(String baseOuGuid) {
        super.set("baseOuGuid", baseOuGuid);
    }

    /**
     * Whether this flow is a DAG child, held as a Boolean and read with getBoolean.
     */
    public Boolean getIsDagChild() {
        return super.getBoolean("isDagChild");
    }

    public void setIsDagChild(Boolean isDagChild) {
        super.set("isDagChild", isDagChild);
    }

    public Integer getPrestoDsId() {
        return super.getInt("prestodsid");
    }

    public void setPrestoDsId(Integer prestodsid) {
        super.set("prestodsid", prestodsid);
    }

    public String getModelGuid() {
        return super.get("modelGuid");
    }

    public void setModelGuid(String modelGuid) {
        super.set("modelGuid", modelGuid);
    }
    public String getOutputType() {
        return super.get("outputtype");
    }

    public void setOutputType(String outputtype) {
        super.set("outputtype", outputtype);
    }

    /**
     * The algorithm definition is held as raw JSON text, so callers parse and serialize it
     * themselves; algorithmRunguid below is stored next to it.
     */
    public String getAlgorithmJson() {
        return super.get("algorithmJson");
    }

    public void setAlgorithmJson(String algorithmJson) {
        super.set("algorithmJson", algorithmJson);
    }

    public String getAlgorithmRunguid() {
        return super.get("algorithmRunguid");
    }

    public void setAlgorithmRunguid(String algorithmRunguid) {
        super.set("algorithmRunguid", algorithmRunguid);
    }

    /**
     * The CDC data source address is kept as a plain string, and no format check is done here.
     */
    public String getCdcDsIp() {
        return super.get("cdcDsIp");
    }

    public void setCdcDsIp(String cdcDsIp) {
        super.set("cdcDsIp", cdcDsIp);
    }
}
