/*
 * Creates or edits one table category. pageLoad loads the category named by the rowguid request
 * parameter, or starts a blank one with order number 0. The form binds to it through getTableType
 * and setTableType, and add validates it, then updates or inserts it.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.doman.DxpModelTableType;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltabletypeaddaction")
@Scope("request")
@RightRelation(DxpModelDataTableTypeListAction.class)
public class DxpModelTableTypeAddAction extends BaseController
{
    @Autowired
    private DxpModelTableTypeApi api;
    
    private String rowguid;
    
    private DxpModelTableType tableType;
    
    @Override
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        if(StringUtil.isNotBlank(rowguid)) {
            tableType = api.findDxpModelTableType(rowguid);
        } else {
            tableType = new DxpModelTableType();
            tableType.setOrderNum(0);
        }
    }
    
    /**
     * 新增或修改类别
     */
    public void add() {
        try {
            //同名类别不能添加
            if(api.isHaveSameType(rowguid, tableType.getTypeName())) {
                addCallbackParam("msg", "操作失败！存在相同名称的类别");
                return;
            }
            //排序号必须在0到99999之间的整数
            if(tableType.getOrderNum() < 0 || tableType.getOrderNum() > 99999) {
                addCallbackParam("msg", "排序号必须是0至99999之间的整数！");
                return;
            }
            // A non-blank rowguid means edit, so the record keeps that guid and is updated;
            // otherwise a fresh random UUID becomes its guid and it is inserted.
            if(StringUtil.isNotBlank(rowguid)) {
                tableType.setRowguid(rowguid);
                api.update(tableType);
            } else {
                tableType.setRowguid(UUID.randomUUID().toString());
                api.insert(tableType);
            }
            insertOperateLog("增加", "模型开发", userSession.getDisplayName()+"新增数据表类别，名称："+tableType.getTypeName(), "dxp_model_table_type");
            addCallbackParam("msg", "操作成功！");
        } catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "操作异常："+e.getMessage());
        }
    }

    /**
     * @return the tableType
     */
    public DxpModelTableType getTableType() {
        return tableType;
    }

    /**
     * @param tableType the tableType to set
     */
    public void setTableType(DxpModelTableType tableType) {
        this.tableType = tableType;
    }
}
