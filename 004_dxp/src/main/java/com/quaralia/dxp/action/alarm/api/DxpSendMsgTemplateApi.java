package com.quaralia.dxp.action.alarm.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgSetting;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;

import java.util.Date;
import java.util.List;

/**
 * Paging order differs between methods here: getTemplateList and getDxpSendMsg take pageSize
 * before pageIndex. Both are int, so swapping them still compiles.
 */
public interface DxpSendMsgTemplateApi
{
    public List<DxpSendMsgTemplate> getTemplateList(String type, String keywords, int pageSize, int pageIndex,
            String jsondata, String tablename);
    
    public int getTemplateCount(String type, String keywords);
    
    public void deleteTemplate(String rowguid);
    
    public DxpSendMsgTemplate getTemplateByRowGuid(String rowguid);
    
    public <T extends Record> void insert(T st);
    
    public <T extends Record> void update(T st);
    
    /**
     * Status is an int here, but updateSettingStatus takes it as a String.
     */
    public String updateStatus(List<String> msgs, int status);
    
    public int getStartTemplateCount(String type, String msgtype);
    
    public void delSel(List<String> msgs);
    
    public List<DxpSendMsg> getDxpSendMsg(Date sendDateFrom, Date sendDateTo, String keywords, int pageSize,
            int pageIndex, String jsondata, String tablename);
    
    public DxpSendMsg getDxpSendMsgByRowGuid(String rowguid);
    
    public DxpSendMsg praseDxpSendMsg(DxpSendMsg sm);
    
    /**
     * Counterpart of getDxpSendMsg: same date and keyword filters, no paging or table arguments.
     */
    public int getDxpSendMsgCount(Date sendDateFrom, Date sendDateTo, String keywords);
    
    public void delSendMsg(List<String> msgs);
    
    public DxpSendMsgTemplate getStartTemplate(String msgType);
    
    public List<DxpSendMsgSetting> getMsgSettingList();
    
    public int getMsgSettingCount();
    
    public DxpSendMsgSetting getMsgSettingByRowguid(String rowguid);
    
    public String updateSettingStatus(List<String> msgs, String status);
}
