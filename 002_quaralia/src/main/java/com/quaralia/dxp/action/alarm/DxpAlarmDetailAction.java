/*
 * Serves the alarm detail page for one flow, whose guid comes from the "rowguid" request
 * parameter. On first load pageLoad reads the flow's integration type and builds one count row per
 * alarm type that getColumns allows for it. It saves that type in view data, because each request
 * gets a new instance and postbacks must read it back. The grid model pages the flow's alarms,
 * filtered by the date range and alarm type the page binds. through and batThrough close alarms,
 * but only those that belong to the loaded flow, and clear the matching monitor flags; downloadLog
 * streams a batch's log attachment or a placeholder file.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.alarm.api.DxpAlarmApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告警详情页面
 * 
 */
@RestController("dxpalarmdetailaction")
@Scope("request")
public class DxpAlarmDetailAction extends BaseController
{
    /**
     * Created lazily by getDataGridData; batThrough reads its selected keys, so the grid must
     * exist before a batch close.
     */
    private DataGridModel<DxpAlarm> model;
    @Autowired
    private DxpFlowInfoApi flowInfoApi;
    @Autowired
    private DxpAlarmApi alarmApi;
    @Autowired
    private DxpSchedulerLogApi schedulerLogService;
    @Autowired
    private IAttachService attachService;
    /**
     * Guid of the flow being viewed, taken from the "rowguid" request parameter; through compares
     * each alarm's flow guid against it.
     */
    private String rowGuid;
    /**
     * Filter values bound through the setters below; fetchData passes them to both the list query
     * and the count query, so the page total matches the rows.
     */
    private String alarmType;
    private Date startDate;
    private Date endDate;
    /**
     * Integration type of the flow; it picks the alarm type codes shown in the summary rows and in
     * the type drop-down.
     */
    private String type;

    @Override
    public void pageLoad() {
        rowGuid = getRequestParameter("rowguid");
        // Only the first load queries the flow; postbacks restore the type from view data instead.
        if (!isPostback()) {
            List<Record> list = alarmApi.getAlarmInfoList(rowGuid);
            DxpFlowInfo flowInfo = flowInfoApi.findDxpFlowInfoByGuid(rowGuid);
            type = flowInfo.getIntegrationType();
            addViewData("type", type);
            List<Record> row = getFlowRecord(list,type);
            addCallbackParam("rows", row);
        }
        else {
        	type = getViewData("type");
        }
        // Runs on every request, postbacks included, and passes "02" where the grid count passes
        // an empty string, with no date or type filter.
        addCallbackParam("wait",alarmApi.getAlarmCount(rowGuid,"02", null, null, ""));
    }

    	public DataGridModel<DxpAlarm> getDataGridData()
        {
            if (model == null)
            {
                model = new DataGridModel<DxpAlarm>()
                {

                    @Override
                    public List<DxpAlarm> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                        List<DxpAlarm> list = alarmApi.getAlarmListByFlowGuid(rowGuid,
                                "", startDate, endDate, alarmType,first,pageSize);
                        for (DxpAlarm dxpAlarm : list) {
                            dxpAlarm.put("alarmName", EpointBoosterConstant.ALARM_TYPE.get(dxpAlarm.getAlarmType()));
                            dxpAlarm.put("flowguid", rowGuid);
                        }
                        int count = alarmApi.getAlarmCount(rowGuid,"", startDate, endDate, alarmType);
                        this.setRowCount(count);
                        return list;
                    }
                };
            }
            return model;
        }
    	
    	/**
    	 * Options come from getColumns(type), so the list is empty when type is blank or
    	 * unmatched; each option uses the code as value and its ALARM_TYPE name as label.
    	 */
    	public List<SelectItem> getAlarmTypeList() {
    		List<SelectItem> list = new ArrayList<>();

    		String[] column = getColumns(type);
    		for(String value:column) {
    			list.add(new SelectItem(value, EpointBoosterConstant.ALARM_TYPE.get(value)));

    		}
    		
            return list;
    	}
    	
    	/**
    	 * Sums counts per alarm type code for the columns of the given type. For type "2" with
    	 * records {03,2} and {03,3}, it gives "03" 5 and "04" 0.
    	 */
    	private List<Record> getFlowRecord(List<Record> all,String type){
    		List<Record> list = new ArrayList<>();
    		
			String[] column = getColumns(type);
			for(String alarmtype:column) {
				int sum = 0;
				Record record = new Record();
				record.put("itemname", EpointBoosterConstant.ALARM_TYPE.get(alarmtype));
				for(Record countRec:all) {
					if(countRec.getStr("alarmtype").equals(alarmtype)) {
						sum += countRec.getInt("count");
						// Written after each match, so the record holds a running sum and ends
						// with the total.
						record.put("itemvalue", sum);
					}
				}
				// A code with no matching records has no itemvalue yet; defaulting it to 0 gives
				// every column a row.
				if(StringUtil.isBlank(record.get("itemvalue"))) {
					record.put("itemvalue", 0);
				}
				list.add(record);
			}
		
    		return list;
    	}
    	
    	/**
         * 校验当前用户是否有权限访问该流程
         */
        @Override
        public String authorize(String cmd) {

            String result = super.authorize(cmd);
            if (StringUtil.isBlank(result)) {
                // Reads the same request parameter as pageLoad, so the right check runs on the
                // flow guid that later actions use.
                rowGuid = getRequestParameter("rowguid");
                // Admins skip the check; other users need checkFlowRight to pass for their OU guid
                // and base OU guid.
                if (!userSession.isAdmin()
                        && !flowInfoApi.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }
            return result;

        }

    /**
     * Maps integration type to alarm type codes, for example "3" to {"01","03","04"}. A blank or
     * unknown type gives an empty array, which yields no summary rows and no options.
     */
    private String[] getColumns(String type) {
    		String[] column = {};
    		if(StringUtil.isNotBlank(type)) {
    		switch (type) {
    		//	01、02、03、04、05、06
    		case "1":
    			column = new String[] {"01","02","03","04","05","06"} ;
    			break;
    		//	03	04
    		case "2":
    			column = new String[] {"03","04"} ;
    			break;

    		//	01、03、04、05
    		case "4":
    			column = new String[] {"01","03","04","05"} ;
    			break;
    		//	01	03	04
    		case "3":
    			column = new String[] {"01","03","04"} ;
    			break;
    		default:
    			break;
    		}
    		}
    		return column;
    		
    	}
    	
    	/**
    	 * Looks up the attachment guid for the requested batch number and streams its stored
    	 * content, file name and document type.
    	 */
    	public void downloadLog() {
    	      String   batchNum= getRequestParameter("batchNum");
    	      InputStream in = null;
    	     try {
    	         String attachGuid = this.schedulerLogService.findLogAttachGuidByBatchNum(batchNum);
    	         if (StringUtil.isNotBlank(attachGuid)) {

    	             FrameAttachStorage attachStorage = this.attachService.getAttach(attachGuid);

    	             in = attachStorage.getContent();

    	             this.sendRespose(in, attachStorage.getAttachFileName(), attachStorage.getDocumentType());
    	         }
    	         else {
    	        	 // A batch with no log attachment gets a placeholder file, so the download
    	        	 // still returns a response.
    	        	 this.sendRespose(new Object(), "空日志.txt",".txt");
    	         }
    	       
    	     }
    	     catch (Exception e) {
    	         // Any failure during lookup or sending is logged, and the placeholder file is
    	         // sent instead.
    	         log.info(e);
    	         this.sendRespose(new Object(), "空日志.txt",".txt");
    	         
    	     }finally {
    	         // The attachment stream is closed whether sending worked or not.
    	         if (in != null) {
    	             try {
    	                 in.close();
    	             }
    	             catch (IOException e) {
    	                 e.printStackTrace();
    	             }
    	         }
    	     }
    	}
    
    	/**
    	 * Applies through to each key selected in the grid, in order.
    	 */
    	public void batThrough() {
    		 List<String> list = model.getSelectKeys();
    		 for(String rowguid: list) {
    			 through(rowguid);
    		 }
    		 addCallbackParam("msg", "办结成功");
    	}
    
    	/**
    	 * The parameter is an alarm's row guid and hides the field, which holds the flow guid.
    	 */
    	public void through(String rowGuid){
    		 DxpAlarm alarm = alarmApi.getAlarmByRowGuid(rowGuid);
    		 // Rejects a missing alarm, or one from another flow, so this page can only close
    		 // alarms of the flow it was loaded for.
    		 if (alarm == null || this.rowGuid == null || !this.rowGuid.equals(alarm.getFlowGuid())) {
    			 addCallbackParam("msg", "当前用户没有权限访问该信息！");
    			 return;
    		 }
    		 // "01" is the status this method writes when it closes an alarm.
    		 alarm.setStatus("01");
    		 
    		 alarmApi.update(alarm);
    		 //01:列名结构变更告警; 02:填报程序界面变更告警; 03:增量告警; 04:增量数据异常告警,05:增量数据记录为0告警,06:CDC开启告警
    		 if("01".equals(alarm.getAlarmType())) {
    			 DxpMonitor monitor = alarmApi.getMonitor(alarm.getFlowGuid());
    			 if(alarm.getContent().contains("源表结构")) {
    				 monitor.setIsSourceFieldChange(false);
    			 }else {
    				 monitor.setIsTargetFieldChange(false);
    			 }
    			 alarmApi.update(monitor);
    		 }else if("02".equals(alarm.getAlarmType())) {
    			 DxpMonitor monitor = alarmApi.getMonitor(alarm.getFlowGuid());
    			 monitor.setIsEdxpChange(false);
    			 alarmApi.update(monitor);
    		 }
    		 // Logs who closed the alarm, with its type code and batch number.
    		 insertOperateLog("修改", "告警处理", userSession.getDisplayName() + "办结了告警,告警类型：" + alarm.getAlarmType()+"批次号："+alarm.getBatchNum(),
    	                "dxp_alarm");
    		 addCallbackParam("msg", "办结成功");
    	 } 
    	

		public void setModel(DataGridModel<DxpAlarm> model) {
			this.model = model;
		}

		public String getAlarmType() {
			return alarmType;
		}

		public void setAlarmType(String alarmType) {
			this.alarmType = alarmType;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}
    	
}
