/*
 * Request-scoped controller behind two paged grids of flow records: one queried with the scope
 * "integrate", the other with "dev". Both are filtered by the jobName and status fields, which the
 * page binds through the setters. Each grid model is built lazily on its first get, and its
 * fetchData asks the api for one page of rows plus the total count. The import actions send the
 * keys selected in a grid, with a node guid, to the api and return its message to the page as the
 * callback parameter "msg". So the grid must already exist and carry a selection before an import
 * runs.
 */
package com.quaralia.dxp.action.update;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.update.api.DxpUpdateFlowApi;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpupdateaction")
@Scope("request")
public class DxpUpdateAction extends BaseController
{

    /**
     * 分页对象
     */

    private DataGridModel<Record> dataGridModel;

    /**
     * Grid for the "dev" scope, held as its own instance so its selected keys stay apart from the
     * integrate grid's.
     */
    private DataGridModel<Record> devDataGridModel;
    @Autowired
    private DxpUpdateFlowApi api;

    /**
     * Filters are read at fetch time, so a change applies to the next page load of either grid.
     */
    private String jobName;

    private String status;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<Record> getDataGridModel() {
        if (dataGridModel == null) {
            dataGridModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // The list and the count use the same scope and filters, so the pager total
                    // matches the rows. first and pageSize pass through unchanged, while sortField
                    // and sortOrder are ignored, so row order is whatever the api returns.
                    List<Record> list = api.getFlowInfoList("integrate", jobName, status, first, pageSize);
                    int rowCount = api.getFlowInfoCount("integrate", jobName, status);
                    // The row count is refreshed on every fetch, which keeps the pager in step
                    // when the filters change between loads.
                    this.setRowCount(rowCount);
                    return list;
                }
            };
        }
        return dataGridModel;
    }

    public void setDataGridModel(DataGridModel<Record> dataGridModel) {
        this.dataGridModel = dataGridModel;
    }

    /**
     * 返回分页对象列表数据
     */
    public DataGridModel<Record> getDevDataGridModel() {
        if (devDataGridModel == null) {
            devDataGridModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    List<Record> list = api.getFlowInfoList("dev", jobName, status, first, pageSize);
                    int rowCount = api.getFlowInfoCount("dev", jobName, status);
                    this.setRowCount(rowCount);
                    return list;
                }
            };
        }
        return devDataGridModel;
    }

    public void importFlowDelHis(String nodeguid, String isTruncate, String synHistoryData) {
        // A blank truncate flag becomes "N" before the api call; synHistoryData is passed on as
        // given.
        if (StringUtil.isBlank(isTruncate)) {
            isTruncate = "N";
        }
        // Takes the keys selected in the integrate grid and differs from importFlow only in the
        // api method it calls.
        String message = api.importFlowDelHis(dataGridModel.getSelectKeys(), nodeguid, synHistoryData,
                isTruncate);
        addCallbackParam("msg", message);
    }

    public void importFlow(String nodeguid, String isTruncate, String synHistoryData) {
        if (StringUtil.isBlank(isTruncate)) {
            isTruncate = "N";
        }
        String message = api.importFlow(dataGridModel.getSelectKeys(), nodeguid, synHistoryData, isTruncate);
        addCallbackParam("msg", message);
    }

    public void importDevFlow(String nodeguid) {
        // Takes the keys selected in the dev grid and sends no truncate or history options.
        String message = api.importDevFlow(devDataGridModel.getSelectKeys(), nodeguid);
        addCallbackParam("msg", message);
    }

    public void setDevDataGridModel(DataGridModel<Record> devDataGridModel) {
        this.devDataGridModel = devDataGridModel;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
