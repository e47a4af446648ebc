/*
 * Backs a filterable, paged list of data-integration jobs tied to one data source, plus export,
 * start/stop and delete actions on the chosen jobs. pageLoad records dsid, fixes the flow type to
 * "01" on the filter bean and stores the user's OU guids. The grid's fetchData passes all of this,
 * together with the filter fields bound through the setters, to the flow service. For each job it
 * adds display fields, and for jobs that generated successfully it asks the upload API for their
 * live status. Status filter "6" is a special case: every matching job is loaded, only those whose
 * live status is "交换中" are kept, and paging is done in memory.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.rest.api.DxpJobUploadApi;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.third.apache.commons.lang.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 关联数据源的数据集成作业列表Action
 * 
 */
@RestController("dxprelateintegraflowinfolistaction")
@Scope("request")
public class DxpRelateIntegraFlowInfoListAction extends BaseController
{

    private final DxpFlowInfoApi dxpFlowInfoService;
	
    private final DxpJobUploadApi dxpJobUploadApi;
	
	/**
     * 作业实体类
     */
    private DxpFlowInfo dataBean;

	/**
     * 作业在线状态
     */
    private String jobStatus;

	/**
     * 作业生成状态
     */
    private String generateStatus;

	/**
     * 生成开始日期
     */
    private Date generateBegin;

	/**
     * 生成结束日期
     */
    private Date generateEnd;

	/**
     * 作业状态
     */
    private String status;

	/**
     * 节点guid
     */
    private String nodeGuid;
	
	private String ouguid;
	private String baseouguid;

	private String dsid;
	
	private DataGridModel<DxpFlowInfo> model;

	/**
	 * The services are injected through the constructor; only the flow service and the upload API
	 * are kept in fields.
	 */
	public DxpRelateIntegraFlowInfoListAction(DxpFlowInfoApi dxpFlowInfoApi,
			DxpSchedulerLogApi schedulerLogService, DxpJobUploadApi dxpJobUploadApi)
	{
		super();
		dxpFlowInfoService = dxpFlowInfoApi;
		this.dxpJobUploadApi = dxpJobUploadApi;
	}
	
    /**
     * 初始化pageLoad方法
     */
    @Override
    public void pageLoad() {
    	dsid = this.getRequestParameter("dsid");
        // A dataBean already bound from the request is kept, so its filter values stay in place;
        // only its flow type is overwritten with "01" on every load.
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();
        }
        dataBean.setFlowType("01");
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();
    }
	
	public DataGridModel<DxpFlowInfo> getDataGridData()
	{
		if (model == null)
		{
			model = new DataGridModel<DxpFlowInfo>()
			{
				@Override
				public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder)
				{
					// With status "6" the count is read first so that the whole match set can be
					// loaded from offset 0. For example, a total of 40 loads rows 0 to 40 and
					// ignores first and pageSize. For other statuses total stays 0 and is not
					// used.
					int total = "6".equals(status) ? dxpFlowInfoService.findRelateDxpFlowInfoCount(nodeGuid, dataBean, status,
							generateBegin, generateEnd, ouguid, baseouguid, userSession.isAdmin(), dsid) : 0;
					List<DxpFlowInfo> list = dxpFlowInfoService.findRelateDxpFlowInfoList("6".equals(status) ? 0 : first,
							"6".equals(status) ? total : pageSize, dataBean, nodeGuid,
							status, generateBegin, generateEnd, ouguid, baseouguid, userSession.isAdmin(), sortField, sortOrder, dsid);
					List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<>();
					for (DxpFlowInfo flowInfo : list)
					{
						flowInfo.put("operaDate", flowInfo.getOperateDate());
					    // Integration type "4" takes its label from the MSMQ-type map keyed by
					    // msmQType; all other types are labelled from the integration-type map.
					    if("4".equals(flowInfo.getIntegrationType())){
                             flowInfo.put("flowintegrationtype",
                                   EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE.get(flowInfo.getMsmQType()));
					    }
					    else{
					         flowInfo.put("flowintegrationtype",
	                        EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_TYPE.get(flowInfo.getIntegrationType()));
					    }
						flowInfo.put("generatestatusname",
								EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
						// Only jobs whose generate status maps to "生成成功" trigger a remote status
						// call, one per row. The others show their generate-status name in the
						// status column.
						if ("生成成功".equals(flowInfo.get("generatestatusname")))
						{
							flowInfo.put("status", getStatus(flowInfo.getRowGuid()));
						}
						else
						{
							flowInfo.put("status", flowInfo.get("generatestatusname"));
						}
						if ("6".equals(status) && "交换中".equals(flowInfo.get("status")))
						{
							dxpFlowInExchangeInfos.add(flowInfo);
						}
					}
					if ("6".equals(status))
					{
						this.setRowCount(dxpFlowInExchangeInfos.size());
						// The in-memory page is clamped to the filtered size. For example, with 7
						// exchanging jobs, first=5 and pageSize=5 give subList(5,7), which is 2
						// rows, and first=10 gives subList(7,7), an empty page. The copy detaches
						// the result from the full list.
						return new ArrayList<>(dxpFlowInExchangeInfos.subList(Math.min(first, dxpFlowInExchangeInfos.size()),
								Math.min(first + pageSize, dxpFlowInExchangeInfos.size())));
					}
					// For all other statuses the row count comes from a separate count query, and
					// the service has already paged the list.
					int count = dxpFlowInfoService.findRelateDxpFlowInfoCount(nodeGuid, dataBean, status, generateBegin,
							generateEnd, ouguid, baseouguid, userSession.isAdmin(), dsid);
					this.setRowCount(count);
					return list;
				}
			};
		}
		return model;
	}
	
	/**
	 * Parses the upload API's JSON reply. When success equals 1 it returns the status field;
	 * otherwise it returns the msg field, so an error text ends up in the status column.
	 */
	private String getStatus(String flowGuid)
	{
		String result = dxpJobUploadApi.getJobStatus(flowGuid);
		Record record = JsonUtil.jsonToObject(result, Record.class);
		if (record.getInt("success") == 1)
		{
			return record.getStr("status");
		}
		else
		{
			return record.getStr("msg");
		}
	}
	
	/**
	 * Writes the job's files into downloadtemp under the deploy path, zips them as <flowName>.zip
	 * and streams that zip. If the zip is missing or an exception occurs, it sends a placeholder
	 * named null.zip.
	 */
	public void exportKTR()
	{
		String flowGuid = getRequestParameter("flowGuid");
		if (StringUtil.isNotBlank(flowGuid))
		{
			String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
			File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
			if (files.length > 0)
			{
				String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
				String zipName = flowName + ".zip";
				String zipFullName = filePath + File.separator + flowName + ".zip";
				ZipUtil.doZip(files, zipFullName);
				InputStream in = null;
				try
				{
					File file = FileManagerUtil.createFile(zipFullName);
					if (file.exists())
					{
						in = new FileInputStream(file);
						sendRespose(in, zipName, ".zip");
					}
					else
					{
						sendRespose(new Object(), "null.zip", ".zip");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendRespose(new Object(), "null.zip", ".zip");
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			// The zipped job files are deleted whether or not the download succeeded, and the
			// export is then recorded in the operation log.
			for (File file : files)
			{
				FileManagerUtil.deleteFile(file.getAbsolutePath());
			}
			// 插入操作日志
			DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
			insertOperateLog("修改", "数据集成",
					userSession.getDisplayName() + "导出了作业，作业名：" + info.getFlowName(), "dxp_sheduler");
		}
	}
	
	/**
	 * Acts on the keys selected in the grid. "start" sets status "1" and passes true only when
	 * isStart is "1"; "stop" sets "0". Any other operator sends back an empty msg and writes no
	 * log.
	 */
	public void doJobWork(String operator, String isStart)
	{
		List<String> selected = getDataGridData().getSelectKeys();
		String msg = "";
		if ("start".equals(operator))
		{
			msg = dxpFlowInfoService.changeJobStatus(selected, "1", "1".equals(isStart));
			// 插入操作日志
			insertOperateLog("修改", "集成调度",
					userSession.getDisplayName() + "启动了作业，结果:" + msg, "dxp_sheduler");
		}
		else if ("stop".equals(operator))
		{
			msg = dxpFlowInfoService.changeJobStatus(selected, "0");
			// 插入操作日志
			insertOperateLog("修改", "集成调度",
					userSession.getDisplayName() + "停止了作业，结果：" + msg, "dxp_sheduler");
		}
		addCallbackParam("msg", msg);
	}
	
	/**
	 * 删除选中的数据集成作业
	 */
	public void deleteFlow()
	{
		List<String> selected = getDataGridData().getSelectKeys();
		// An empty or null selection reports success without calling the service.
		if (selected == null || selected.isEmpty())
		{
			addCallbackParam("msg", "删除成功");
			return;
		}
		try
		{
			dxpFlowInfoService.deleteIntegraFlowInfo(selected);
			// 插入操作日志
			insertOperateLog("删除", "数据集成",
					userSession.getDisplayName() + "删除作业成功：" + StringUtils.join(selected, ","), "dxp_sheduler");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("删除失败", e);
			addCallbackParam("msg", "删除失败：" + e.getMessage());
			// 插入操作日志
			insertOperateLog("删除", "数据集成",
					userSession.getDisplayName() + "删除作业异常：" + StringUtils.join(selected, ","), "dxp_sheduler");
			return;
		}
		addCallbackParam("msg", "删除成功");
	}
	
	public List<SelectItem> getStatusSelectList()
	{
		return EpointBoosterConstant.getSelectFlowStatus();
	}
	
    public List<SelectItem> getIntegrationTypeList() {
    	
        return EpointBoosterConstant.getSelectIntegrationType();
    }
	
    public List<SelectItem> getNodeGuidList() {
    	// Only nodes of types "1" and "3" are listed, filtered by the user's OU and admin flag.
    	String[] nodeType = new String[]{"1", "3"};
        return this.dxpFlowInfoService.getNodeListByType(nodeType, this.userSession.getOuGuid(), userSession.isAdmin());
    }

	/**
	 * dxpFlowInfo实体对象
	 * 
	 * @return
	 */
	public DxpFlowInfo getDataBean()
	{
		return dataBean;
	}

	public void setDataBean(DxpFlowInfo dataBean)
	{
		this.dataBean = dataBean;
	}
	
	public String getJobStatus()
	{
		return jobStatus;
	}
	
	public void setJobStatus(String jobStatus)
	{
		this.jobStatus = jobStatus;
	}
	
	public String getGenerateStatus()
	{
		return generateStatus;
	}
	
	public void setGenerateStatus(String generateStatus)
	{
		this.generateStatus = generateStatus;
	}
	
	public Date getGenerateBegin()
	{
		return generateBegin;
	}
	
	public void setGenerateBegin(Date generateBegin)
	{
		this.generateBegin = generateBegin;
	}
	
	public Date getGenerateEnd()
	{
		return generateEnd;
	}
	
	public void setGenerateEnd(Date generateEnd)
	{
		this.generateEnd = generateEnd;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getNodeGuid()
	{
		return nodeGuid;
	}
	
	public void setNodeGuid(String nodeGuid)
	{
		this.nodeGuid = nodeGuid;
	}
}
