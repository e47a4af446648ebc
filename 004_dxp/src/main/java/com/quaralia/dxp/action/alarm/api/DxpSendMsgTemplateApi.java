/*
 * Declares operations on message templates, sent-message records and message settings. It covers
 * paged template and sent-message queries with count methods that take the same filters without
 * paging or sort, lookups by row guid, and template insert, update and delete. It also covers bulk
 * status changes and deletes by guid list.
 */
package com.quaralia.dxp.action.alarm.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgSetting;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;

import java.util.Date;
import java.util.List;

/**
 * getTemplateList and getDxpSendMsg page with first, then pageSize. Both are int, so swapping
 * them still compiles.
 */
public interface DxpSendMsgTemplateApi
{
    public List<DxpSendMsgTemplate> getTemplateList(String msgName, String msgType, int first, int pageSize,
            String sortField, String sortOrder);
    
    public int getTemplateCount(String msgName, String msgType);
    
    public void deleteTemplate(String rowguid);
    
    public DxpSendMsgTemplate getTemplateByRowGuid(String rowguid);
    
    public <T extends Record> void insert(T template);
    
    public <T extends Record> void update(T template);
    
    /**
     * Takes status as an int, while updateSettingStatus takes it as a String; both return a
     * String.
     */
    public String updateStatus(List<String> guidList, int status);
    
    public int getStartTemplateCount(String msgguid, String msgtype);
    
    public void delSel(List<String> guidList);
    
    public List<DxpSendMsg> getDxpSendMsg(Date startTime, Date endTime, String msgType, int first,
            int pageSize, String sortField, String sortOrder);
    
    public DxpSendMsg getDxpSendMsgByRowGuid(String rowguid);
    
    public DxpSendMsg praseDxpSendMsg(DxpSendMsg dxpSendMsg);
    
    public int getDxpSendMsgCount(Date startTime, Date endTime, String msgType);
    
    public void delSendMsg(List<String> guidList);
    
    /**
     * Takes only msgType, whereas getStartTemplateCount also takes msgguid.
     */
    public DxpSendMsgTemplate getStartTemplate(String msgType);
    
    public List<DxpSendMsgSetting> getMsgSettingList();
    
    public int getMsgSettingCount();
    
    public DxpSendMsgSetting getMsgSettingByRowguid(String rowguid);
    
    public String updateSettingStatus(List<String> guidList, String status);
}
