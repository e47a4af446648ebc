/*
 * Implements the automatic-message API over templates, send records and send settings. Each method
 * builds a new DxpSendMsgService and either calls one of its queries or goes straight to its DAO
 * for insert, update and find by rowguid. The paged list methods pair with count methods that take
 * the same filters, so a pager calls both with matching arguments. praseDxpSendMsg is the one
 * method with logic of its own: it joins a send record with its alarm, target user and active
 * template into display fields.
 */
package com.quaralia.dxp.alarm.api.impl;

import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgSetting;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.service.DxpAlarmService;
import com.quaralia.dxp.service.DxpSendMsgService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 自动发送消息api的实现类
 * 
 */
@Component
@Service
public class DxpSendMsgTemplateApiImpl implements DxpSendMsgTemplateApi
{


    @Override
    public List<DxpSendMsgTemplate> getTemplateList(String msgName, String msgType, int first, int pageSize,
            String sortField, String sortOrder){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getTemplateList(msgName, msgType, first, pageSize, sortField, sortOrder);
    }


    @Override
    public int getTemplateCount(String msgName, String msgType){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getTemplateCount(msgName, msgType);
    }


    @Override
    public void deleteTemplate(String rowguid){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        dxpSendMsgService.deleteTemplate(rowguid);
    }


    @Override
    public String updateStatus(List<String> guidList, int status){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.updateStatus(guidList, status);
    }


    @Override
    public int getStartTemplateCount(String msgguid, String msgType){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getTemplateCountByType(msgguid, msgType);
    }


    @Override
    public DxpSendMsgTemplate getTemplateByRowGuid(String rowguid){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getTemplateByRowguid(rowguid);
    }


    /**
     * Writes the record through the service's DAO directly rather than through a service method;
     * update below does the same.
     */
    @Override
    public <T extends Record> void insert(T template){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        dxpSendMsgService.getDao().insert(template);
    }


    @Override
    public <T extends Record> void update(T template){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        dxpSendMsgService.getDao().update(template);
    }


    @Override
    public void delSel(List<String> guidList){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        dxpSendMsgService.deleteSelTemplate(guidList);
    }
    
    @Override
    public List<DxpSendMsg> getDxpSendMsg(Date startTime,Date endTime,String msgType,int first, int pageSize,String sortField, String sortOrder){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getDxpSendMsgList(startTime,endTime,msgType,first, pageSize, sortField, sortOrder);
    }

    @Override
    public int getDxpSendMsgCount(Date startTime,Date endTime,String msgType){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getDxpSendMsgCount(startTime,endTime,msgType);
    }


    @Override
    public void delSendMsg(List<String> guidList){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        dxpSendMsgService.delSendMsg(guidList);
    }


    @Override
    public DxpSendMsgTemplate getStartTemplate(String msgType){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getStartDxpSendMsg(msgType);
    }


    @Override
    public List<DxpSendMsgSetting> getMsgSettingList(){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getMsgSettingList();
    }
    
    @Override
    public int getMsgSettingCount() {
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getMsgSettingCount();
    }


    /**
     * Looks the setting up by primary key with the DAO's find and the entity class;
     * getDxpSendMsgByRowGuid below does the same for send records.
     */
    @Override
    public DxpSendMsgSetting getMsgSettingByRowguid(String rowguid){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getDao().find(DxpSendMsgSetting.class, rowguid);
    }


    @Override
    public String updateSettingStatus(List<String> guidList, String status){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.updateSettingStatus(guidList, status);
    }


    @Override
    public DxpSendMsg getDxpSendMsgByRowGuid(String rowguid){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        return dxpSendMsgService.getDao().find(DxpSendMsg.class, rowguid);
    }


    /**
     * Fills display fields on the given send record and returns that same object. It loads the
     * active template for the record's message type, the alarm by the record's alarm guid, and the
     * user whose userguid field equals the record's user guid. It then asks the send service to
     * compose the text from template, record and alarm.
     */
    @Override
    public DxpSendMsg praseDxpSendMsg(DxpSendMsg dxpSendMsg){
        DxpSendMsgService dxpSendMsgService = new DxpSendMsgService();
        FrameUserService9 frameUserService = new FrameUserService9();
        // Built on the send service's DAO, so both services read through the same DAO object.
        DxpAlarmService dxpAlarmService = new DxpAlarmService(dxpSendMsgService.getDao());
        DxpSendMsgTemplate dxpsend = dxpSendMsgService.getStartDxpSendMsg(dxpSendMsg.getMsgtype());
        DxpAlarm dxpAlarm = dxpAlarmService.getAlarm(dxpSendMsg.getAlarmGuid());
        FrameUser user = frameUserService.getUserByUserField("userguid", dxpSendMsg.getUserGuid());
        String msg = dxpSendMsgService.sendMsg(dxpsend, dxpSendMsg, dxpAlarm);

        dxpSendMsg.put("targetUserName", user.getDisplayName());
        // Turns the type code into a readable name through the SENDMSG_TYPE lookup.
        dxpSendMsg.put("msgTypeName", EpointBoosterConstant.SENDMSG_TYPE.get(dxpSendMsg.getMsgtype()));

        // Type 01 takes the user's email as target account and 02 the mobile number. For any other
        // type, e.g. 03, this method puts no targetAccount at all.
        if ("01".equals(dxpSendMsg.getMsgtype()))
        {
            dxpSendMsg.put("targetAccount", user.getEmail());
        }
        else if ("02".equals(dxpSendMsg.getMsgtype()))
        {
            dxpSendMsg.put("targetAccount", user.getMobile());
        }
        // The text returned by sendMsg is stored last, under sendContent.
        dxpSendMsg.put("sendContent", msg);
        return dxpSendMsg;
    }

}
