/*
 * Feeds a paged grid of model result tables filtered by flow name and model name, both bound
 * through the getters and setters and empty by default. For each page it asks the flow API for the
 * rows and for the total count with the same filters and session values. It then adds display
 * fields to each row before handing the page back.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltableresultinfoaction")
@Scope("request")
public class DxpModelTableResultInfoAction extends BaseController
{
    
    private DataGridModel<TableBasicInfo> model;
    
    @Autowired
    private DxpFlowInfoApi api;
    
    @Autowired
    private DxpSchedulerLogApi logApi;
    
    private String flowname = "";
    
    private String modelname = "";
    
    @Override
    public void pageLoad() {
    }
    
    public DataGridModel<TableBasicInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<TableBasicInfo>() {
                public List<TableBasicInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<TableBasicInfo> dataList = DxpModelTableResultInfoAction.this.api.getDxpModelTableResultList(first, pageSize, flowname, modelname, userSession.getOuGuid(), userSession.getUserGuid(), userSession.getUserRoles(), userSession.isAdmin());
                    int count = DxpModelTableResultInfoAction.this.api.getDxpModelTableResultListCount(flowname, modelname, userSession.getOuGuid(), userSession.getUserGuid(), userSession.getUserRoles(), userSession.isAdmin());
                    // Each row gets a label from outtype: "2" gives the chart data label, any
                    // other value, null included, gives the list data label. outtype is copied to
                    // outputtype, and the last log time of the row's flowguid becomes executeDate,
                    // one log lookup per row.
                    for (TableBasicInfo tableinfo : dataList) {
                        if("2".equals(tableinfo.getStr("outtype"))) {
                            tableinfo.set("resulttype","图表数据");
                        } else {
                            tableinfo.set("resulttype","列表数据");
                        }
                        tableinfo.set("executeDate", DxpModelTableResultInfoAction.this.logApi.getLastLogTime((String)tableinfo.get("flowguid")));
                        tableinfo.set("outputtype", tableinfo.getStr("outtype"));
                    }
                    // The row count is set to the total from the count query, not to the page
                    // size, so the grid can page through all results.
                    this.setRowCount(count);
                    return dataList;
                }
            };
        }
        return model;
    }

    /**
     * @return the flowname
     */
    public String getFlowname() {
        return flowname;
    }

    /**
     * @param flowname the flowname to set
     */
    public void setFlowname(String flowname) {
        this.flowname = flowname;
    }

    /**
     * @return the modelname
     */
    public String getModelname() {
        return modelname;
    }

    /**
     * @param modelname the modelname to set
     */
    public void setModelname(String modelname) {
        this.modelname = modelname;
    }
    
}
