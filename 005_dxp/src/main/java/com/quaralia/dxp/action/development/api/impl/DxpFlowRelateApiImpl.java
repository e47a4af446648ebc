/*
 * Keeps one flow's relations to other flows in step with the scheduler's DAG nodes and with each
 * related flow's type value. saveRelateFlow replaces the whole relation set: it unwinds every
 * stored relation found through getDxpRelate, then writes the new ones, so callers pass the
 * complete desired list. The other methods read or delete through a fresh DxpFlowRelateService per
 * call.
 */
package com.quaralia.dxp.action.development.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.doman.DxpFlowRelate;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.service.DxpFlowRelateService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpFlowRelateApiImpl implements DxpFlowRelateApi
{

    @Override
    public String saveRelateFlow(String flowGuid, List<Record> relateFlow, Date relateTime) {
    	DxpFlowRelateService service = new DxpFlowRelateService();
    	DxpFlowInfoService infoService = new DxpFlowInfoService();
    	DxpSchedulerApi schedulerApiService = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
		try {
			List<DxpFlowRelate> relateGuidList = getDxpRelate(flowGuid);
			for (DxpFlowRelate dxpFlowRelate : relateGuidList) {
				infoService.updateFlowType(0, dxpFlowRelate.getRelateFlowguid());
				//先删除前一个关系，
				schedulerApiService.removeDagNode(flowGuid, dxpFlowRelate.getRelateFlowguid());
			}
			// Runs between the unwind loop and the add loop. A flow in both the old and new lists
			// is set to type 0 and its DAG node removed, then re-added and set back to type 1.
			service.deleteRelate(flowGuid);
			for (Record dxpFlowInfo : relateFlow) {
				service.addRelate(flowGuid, dxpFlowInfo.getStr("rowguid"), relateTime,dxpFlowInfo.getStr("flowtype"));
				schedulerApiService.removeScheduler(dxpFlowInfo.getStr("rowguid"));
				schedulerApiService.addDagNode(flowGuid,dxpFlowInfo.getStr("rowguid") ,dxpFlowInfo.getStr("nodeguid"),dxpFlowInfo.getStr("flowname"));
				infoService.updateFlowType(1, dxpFlowInfo.getStr("rowguid"));
			}
			return "保存关联关系成功";
		} catch (Exception e) {
			e.printStackTrace();
			return "保存关联关系异常：" + e.getMessage();
		}

    }

    @Override
	public List<DxpFlowRelate> getDxpRelate(String flowGuid) {
		DxpFlowRelateService service = new DxpFlowRelateService();
		return service.getRelateFlowGuid(flowGuid);
	}
    
	public List<Record> getRelateFlow(String flowguid) {
		DxpFlowRelateService service = new DxpFlowRelateService();
		return service.getRelateFlow(flowguid);
	}

	public List<String> getRelateParents(String flowGuid) {
		DxpFlowRelateService service = new DxpFlowRelateService();
		return service.getRelateParents(flowGuid);
	}

	public void deleteRelate(String flowGuid, String relateGuid) {
		DxpFlowRelateService service = new DxpFlowRelateService();
		DxpFlowRelate relate = service.getDxpFlowRelate(flowGuid,relateGuid);
		// A missing relation is ignored. The stored flow type is looked up first because the
		// service's delete takes it as an argument.
		if(relate != null){
			service.deleteRelate(flowGuid,relateGuid,relate.getFlowType());
		}
	}

}
