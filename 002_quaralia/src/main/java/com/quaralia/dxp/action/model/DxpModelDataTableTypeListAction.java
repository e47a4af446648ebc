/*
 * Lists model table categories and lets the user save edits in bulk or delete them. getTableData
 * builds a paged grid filtered by typeName. saveAll and deleteSelected work on that same grid
 * model, reading its edited rows or its selected keys through getTableData. Each change is
 * recorded with insertOperateLog against dxp_model_table_type.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.doman.DxpModelTableType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeldatatabletypelistaction")
@Scope("request")
public class DxpModelDataTableTypeListAction extends BaseController
{
    @Autowired
    protected DxpModelTableTypeApi service;

    /**
     * 数据分类列表模型
     */
    private DataGridModel<DxpModelTableType> model = null;

    /**
     * 分类名称
     */
    private String typeName;

    public void pageLoad() {

    }

    /**
     * model数据列表
     * 
     * @return
     */
    public DataGridModel<DxpModelTableType> getTableData() {
        if (model == null) {
            model = new DataGridModel<DxpModelTableType>() {

                @Override
                public List<DxpModelTableType> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // sortField and sortOrder are not passed on; typeName, bound through
                    // setTypeName, filters both the page of rows and the count.
                    List<DxpModelTableType> list = service.getDxpModelTableTypeList(first, pageSize, typeName);
                    int count = service.getDxpModelTableTypeListCount(typeName);
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 保存数据标分类
     * 
     */
    public void saveAll() {
        StringBuilder content = new StringBuilder();
        // All rows are checked before any update, so one bad row stops the save with nothing
        // written.
        List<DxpModelTableType> mainList = getTableData().getWrappedData();
        List<String> typeNameList = new ArrayList<>();
        for (DxpModelTableType dc : mainList) {
            // Names are compared exactly, and the second occurrence is the one reported; rows A,
            // B, A report A.
            if (typeNameList.contains(dc.getTypeName())) {
                addCallbackParam("msg", dc.getTypeName() + "重名！");
                return;
            }
            else if (dc.getOrderNum() < 0 || dc.getOrderNum() > 99999) {
                addCallbackParam("msg", dc.getTypeName() + "排序号必须是0至99999之间的整数！");
                return;
            }
            else {
                typeNameList.add(dc.getTypeName());
            }
        }
        // Every row in the grid data is updated, whether changed or not, and its name is added to
        // the log text followed by a semicolon.
        for (DxpModelTableType dc : mainList) {
            service.update(dc);
            content.append(dc.getTypeName() + ";");
        }
        insertOperateLog("修改", "数据类别管理", "保存数据分类,分类名称:" + content, "dxp_model_table_type");
        addCallbackParam("msg", "保存成功！");
    }

    /**
     * 删除数据标分类
     * 
     */
    public void deleteSelected() {
        // 记录名称
        StringBuilder content = new StringBuilder();
        StringBuilder uncontent = new StringBuilder();
        // Each selected key is handled on its own: related categories are skipped and collected,
        // the rest are deleted, so a mixed selection partly succeeds.
        List<String> keys = getTableData().getSelectKeys();
        for (String key : keys) {
            // 判断是否与数据标管理关联
            Boolean isRelate = service.isRelate(key);
            // Loaded before any delete so the name is still available for the message and the log.
            DxpModelTableType tablebasicinfo = service.findDxpModelTableType(key);
            // 有关联关系，不能删除
            if (isRelate) {
                uncontent.append(tablebasicinfo.getTypeName() + ";");
            }
            else {
                // 没有关联关系
                service.delete(key);
                content.append(tablebasicinfo.getTypeName() + ";");
            }
        }
        // The log lists only the names actually deleted and is written even when every key was
        // skipped.
        insertOperateLog("删除", "数据类别管理", "删除数据分类,分类名称:" + content, "dxp_model_table_type");
        // Any skipped category turns the reply into a failure message naming those categories,
        // even if others were deleted.
        if (StringUtil.isNotBlank(uncontent.toString())) {
            addCallbackParam("msg", "删除失败！" + uncontent.toString() + "已经关联了表，无法删除！");
        }
        else {
            addCallbackParam("msg", "删除成功！");
        }

    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

}
