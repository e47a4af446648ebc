// Stand-in for the datats SDK's record of one pushed row.
package com.quaralia.datats.sdk.domain;

import java.util.Date;

public class EpointDataInfo
{
    private String ouname;
    private String ouguid;
    private String operatetype;
    private String ywid;
    private String tablecontent;
    private int columnnums;
    private Date infodate;
    private int level;
    private String origintablename;
    private String origintablechinesename;
    private String targettablename;
    private String targettablechinesename;
    private String errormsg;
    private String taskguid;
    private String sys_category;
    private String operatedescribe;
    private String custom;

    public String getOuname() {
        return ouname;
    }

    public void setOuname(String ouname) {
        this.ouname = ouname;
    }

    public String getOuguid() {
        return ouguid;
    }

    public void setOuguid(String ouguid) {
        this.ouguid = ouguid;
    }

    public String getOperatetype() {
        return operatetype;
    }

    public void setOperatetype(String operatetype) {
        this.operatetype = operatetype;
    }

    public String getYwid() {
        return ywid;
    }

    public void setYwid(String ywid) {
        this.ywid = ywid;
    }

    public String getTablecontent() {
        return tablecontent;
    }

    public void setTablecontent(String tablecontent) {
        this.tablecontent = tablecontent;
    }

    public int getColumnnums() {
        return columnnums;
    }

    public void setColumnnums(int columnnums) {
        this.columnnums = columnnums;
    }

    public Date getInfodate() {
        return infodate;
    }

    public void setInfodate(Date infodate) {
        this.infodate = infodate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getOrigintablename() {
        return origintablename;
    }

    public void setOrigintablename(String origintablename) {
        this.origintablename = origintablename;
    }

    public String getOrigintablechinesename() {
        return origintablechinesename;
    }

    public void setOrigintablechinesename(String origintablechinesename) {
        this.origintablechinesename = origintablechinesename;
    }

    public String getTargettablename() {
        return targettablename;
    }

    public void setTargettablename(String targettablename) {
        this.targettablename = targettablename;
    }

    public String getTargettablechinesename() {
        return targettablechinesename;
    }

    public void setTargettablechinesename(String targettablechinesename) {
        this.targettablechinesename = targettablechinesename;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getTaskguid() {
        return taskguid;
    }

    public void setTaskguid(String taskguid) {
        this.taskguid = taskguid;
    }

    public String getSys_category() {
        return sys_category;
    }

    public void setSys_category(String sys_category) {
        this.sys_category = sys_category;
    }

    public String getOperatedescribe() {
        return operatedescribe;
    }

    public void setOperatedescribe(String operatedescribe) {
        this.operatedescribe = operatedescribe;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }
}
