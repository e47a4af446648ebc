/*
 * Manages alarm push settings, one per alarm type code. The grid loads every setting on each fetch
 * and adds a readable type label. save, updateStatus and init all read the grid model, so
 * getDataGridData must have created it first. init inserts settings for any of the seven type
 * codes that the grid lacks, with all push channels off.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpSendMsgSetting;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告警推送设置页面
 * 
 */
@RestController("dxpalarmmsgsettingaction")
@Scope("request")
public class DxpAlarmMsgSettingAction extends BaseController
{
    @Autowired
    private DxpSendMsgTemplateApi api;
    private DataGridModel<DxpSendMsgSetting> model;
    private String templateName;
    private String templateType;

    @Override
    public void pageLoad() {
    }

    public DataGridModel<DxpSendMsgSetting> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpSendMsgSetting>() {

                @Override
                public List<DxpSendMsgSetting> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<DxpSendMsgSetting> list = api.getMsgSettingList();
                    for (DxpSendMsgSetting msgSetting : list) {
                        msgSetting.put("alarmtypeName", EpointBoosterConstant.ALARM_TYPE.get(msgSetting.getAlarmtype())
                                + "异常");
                    }
                    int count = api.getMsgSettingCount();
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public void save() {
        // Saves each row the grid model holds and writes one log entry per row.
        List<DxpSendMsgSetting> list = model.getWrappedData();
        for (DxpSendMsgSetting dxpSendMsgSetting : list) {
            api.update(dxpSendMsgSetting);
            insertOperateLog("修改", "告警配置",
                    userSession.getDisplayName() + "修改了推送设置，告警类型:" + dxpSendMsgSetting.getAlarmtype() + ",结果：成功",
                    "dxp_alarm");
        }
        addCallbackParam("msg", "保存成功");
    }

    public void updateStatus(String status) {
        List<String> rowList = model.getSelectKeys();
        // One call updates all selected rows; its single result message goes into each row's log
        // entry and back to the page.
        String msg = api.updateSettingStatus(rowList, status);
        for (String rowGuid : rowList) {
            DxpSendMsgSetting setting = api.getMsgSettingByRowguid(rowGuid);
            insertOperateLog("修改", "告警配置",
                    userSession.getDisplayName() + "更新推送配置状态,告警类型:" + setting.getAlarmtype() + ",结果：" + msg,
                    "dxp_alarm");
        }
        addCallbackParam("msg", msg);
    }

    public void init() {
        // A fixed set of codes, 01 to 07; init makes sure each one has a setting row.
        String[] alarmTypes = new String[] {"01", "02", "03", "04", "05", "06", "07"};
        List<DxpSendMsgSetting> list = model.getWrappedData();
        List<String> alarmTypeList = Arrays.asList(alarmTypes);
        // Copied, because the list from Arrays.asList is fixed-size and remove would throw
        // UnsupportedOperationException.
        List<String> tmpTypeList = new ArrayList<>(alarmTypeList);
        for (DxpSendMsgSetting dxpSendMsgSetting : list) {
            if (tmpTypeList.contains(dxpSendMsgSetting.getAlarmtype())) {
                tmpTypeList.remove(dxpSendMsgSetting.getAlarmtype());
            }
        }
        // Each code left over gets a new row with a random guid and email, SMS and system messages
        // off. A grid holding 01 to 05 gets 06 and 07 inserted.
        for (String alarmType : tmpTypeList) {
            DxpSendMsgSetting setting = new DxpSendMsgSetting();
            setting.setAlarmtype(alarmType);
            setting.setIsEmailMsg(false);
            setting.setIsMsmMsg(false);
            setting.setIsSysMsg(false);
            setting.setRowGuid(UUID.randomUUID().toString());
            api.insert(setting);
        }
        addCallbackParam("msg", "初始化成功！");
    }

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

}
