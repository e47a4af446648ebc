/*
 * Lists UDF records page by page, restricted to admins, and lets the user save the grid's rows
 * back or delete the selected ones. getDataGridData lazily builds the grid model, whose fetchData
 * filters by the jarName, enable and type fields bound from the page, then attaches each record's
 * data source name. saveOrder and deleteSel both read that model, which only getDataGridData
 * creates, so they rely on it having been called earlier in the same request. Deleting a type 0
 * function also drops it from its Hive data source before its record is removed.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.datamodel.api.DxpModelUdfApi;
import com.quaralia.dxp.doman.DxpModelUdf;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

import org.eclipse.jetty.util.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeludfmanageraction")
@Scope("request")
public class DxpModelUdfManagerAction extends BaseController
{
    private DataGridModel<DxpModelUdf> model;
    
    @Autowired
    private DxpModelUdfApi api;
    
    @Autowired
    private IDataSourceService dsService;
    
    /**
     * Filter values bound from the page through the setters below; they are read on every
     * fetchData call.
     */
    private String jarName, enable, type;
    
    public void pageLoad() {
        
    }
    
    @Override
    public String authorize(String cmd) {
        // A blank result from the base check means access passed; non-admins are then refused with
        // a message, while admins keep the blank result.
        String result = super.authorize(cmd);
        // 对非管理员进行权限控制
        if (StringUtil.isBlank(result) && !this.userSession.isAdmin()) {
            return "当前用户没有权限访问该信息！";
        }
        return result;
    }
    
    public DataGridModel<DxpModelUdf> getDataGridData() {
        // Built once and kept for this request-scoped instance, so saveOrder and deleteSel see the
        // same rows and selection.
        if (model == null) {
            model = new DataGridModel<DxpModelUdf>() {
                
                @Override
                public List<DxpModelUdf> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first and pageSize page the query; sortField and sortOrder are not used
                    // here.
                    List<DxpModelUdf> list = api.getDxpModelUdfList(jarName, enable, type, first, pageSize);
                    for (DxpModelUdf udf : list) {
                        // Only records with a Hive data source id get the extra "dsname" key,
                        // fetched with one service lookup per row.
                        if (udf.getHiveDsid() != null) {
                            udf.put("dsname",
                                    dsService.getDataSourceByID(StringUtil.valueOf(udf.getHiveDsid())).getDsName());
                        }
                    }
                    // The count comes from a separate query with the same three filters, so the
                    // pager total matches the filtered list.
                    int count = api.getDxpModelUdfCount(jarName, enable, type);
                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }
    
    public void saveOrder() {
        // Each currently displayed row is updated in turn, with one operation log entry per row.
        List<DxpModelUdf> list = this.model.getWrappedData();
        for (DxpModelUdf dxpSubassembly : list) {
            this.api.update(dxpSubassembly);
            this.insertOperateLog("增加", "模型开发", this.userSession.getDisplayName() + "保存udf函数排序，名称："
                    + dxpSubassembly.getFunctionName(), "dxp_model_udf");
        }
        addCallbackParam("msg", "保存排序成功");
    }
    
    //删除选中函数
    public void deleteSel() {
        // Select keys are row guids, each reloaded before it is deleted.
        List<String> list = this.model.getSelectKeys();
        try {
            for (String rowguid : list) {
                DxpModelUdf udf = api.getDxpModelUdf(rowguid);
                // Type 0 functions are dropped on the Hive side first; if that call throws, this
                // row's record stays and the remaining rows are not processed.
                if (udf.getType() == 0) {
                	DataSource hiveds = this.dsService.getDataSourceByID(StringUtil.valueOf(udf.getHiveDsid()));
                    api.delUdf(hiveds, udf.getFunctionName());
				}
                api.deleteDxpModelUdf(rowguid);
                this.insertOperateLog("删除", "模型开发", this.userSession.getDisplayName() + "删除udf函数，名称："
                        + udf.getFunctionName(), "dxp_model_udf");
            }
            addCallbackParam("msg", "删除成功");
        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "删除失败");
        }
    }
    
    public String getJarName() {
        return jarName;
    }
    
    public void setJarName(String jarName) {
        this.jarName = jarName;
    }
    
    public String getEnable() {
        return enable;
    }
    
    public void setEnable(String enable) {
        this.enable = enable;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
}
