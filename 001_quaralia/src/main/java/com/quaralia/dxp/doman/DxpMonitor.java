/*
 * Maps one monitor record through @Entity and keeps every value under a lower-case column key
 * through BaseEntity. It holds field lists for the source, capture and target tables, a change
 * flag for each, the CDC error flag and text, the two waiting counts and the check time.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * The last check of a flow's source, capture (edxp) and target tables: their fields, what changed,
 * the CDC error and the rows waiting in the capture table or topic.
 */
@Entity(table = "dxp_monitor", id = "rowguid")
public class DxpMonitor extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public void setFlowGuid(String flowguid) {
        super.set("flowguid", flowguid);
    }

    public String getSourceField() {
        // The field lists of the three tables are kept as strings, and their format is not parsed
        // here.
        return super.get("sourcefield");
    }

    public void setSourceField(String sourcefield) {
        super.set("sourcefield", sourcefield);
    }

    public String getTargetfield() {
        return super.get("targetfield");
    }

    public void setTargetfield(String targetfield) {
        super.set("targetfield", targetfield);
    }

    public String getEdxpfield() {
        return super.get("edxpfield");
    }

    public void setEdxpfield(String edxpfield) {
        super.set("edxpfield", edxpfield);
    }

    public Boolean getIsSourceFieldChange() {
        // Flags are typed Boolean rather than boolean, so each may also be unset.
        return super.getBoolean("issourcefieldchange");
    }

    public void setIsSourceFieldChange(Boolean issourcefieldchange) {
        super.set("issourcefieldchange", issourcefieldchange);
    }

    public Boolean getIsEdxpChange() {
        return super.getBoolean("isedxpchange");
    }

    public void setIsEdxpChange(Boolean isedxpchange) {
        super.set("isedxpchange", isedxpchange);
    }

    public Boolean getIsTargetFieldChange() {
        return super.getBoolean("istargetfieldchange");
    }

    public void setIsTargetFieldChange(Boolean istargetfieldchange) {
        super.set("istargetfieldchange", istargetfieldchange);
    }

    public Boolean getIsCdcError() {
        return super.getBoolean("iscdcerror");
    }

    public void setIsCdcError(Boolean iscdcerror) {
        super.set("iscdcerror", iscdcerror);
    }

    public void setCdcErrorContent(String cdcerrorcontent) {
        // The error text is write-only here; only the iscdcerror flag can be read back.
        super.set("cdcerrorcontent", cdcerrorcontent);
    }

    public Integer getEdxpCount() {
        // edxpcount is an Integer and topiccount a Long, matching Kafka's 64-bit offsets for the
        // topic side.
        return super.getInt("edxpcount");
    }

    public void setEdxpCount(Integer edxpcount) {
        super.set("edxpcount", edxpcount);
    }

    public Long getTopicCount() {
        return super.getLong("topiccount");
    }

    public void setTopicCount(Long topiccount) {
        super.set("topiccount", topiccount);
    }

    public void setMonitorDate(Date monitordate) {
        // monitordate records when the check ran and is write-only here.
        super.set("monitordate", monitordate);
    }
}
