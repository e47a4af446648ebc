/*
 * Backs the add and edit page for a special business component and its input parameters. pageLoad
 * chooses between edit and create: an existing row guid sets isUpdate; otherwise a new guid is
 * generated on first load and kept in view data so that postbacks reuse it. save then inserts or
 * updates the component and stores the parameter list, parsed from the parameter JSON, under that
 * same guid. getParamsAuto pulls @{name}@ placeholders out of text to suggest parameters.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;
import com.quaralia.dxp.doman.DxpModelSpecialSubassemblyParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 特殊业务组件 新增修改页面对应的后台
 * 
 */
@RestController("dxpmodelspecialsubassemblyaddaction")
@Scope("request")
public class DxpModelSpecialSubassemblyAddAction extends BaseController
{
    /**
     * 业务组件api
     */
    @Autowired
    private DxpDevelopSubassemblyApi api;
    /**
     * 业务组件
     */
    private DxpModelSpecialSubassembly assembly;
    /**
     * 业务组件guid
     */
    private String rowguid;
    /**
     * 是否修改
     */
    private Boolean isUpdate = false;
    /**
     * 入参参数列表
     */
    private String parameter;
    /**
     * 模型参数
     */
    private DataGridModel<DxpModelSpecialSubassemblyParameter> model;
    /**
     * The match between "@{" and "}@" is lazy, so "@{a}@ and @{b}@" yields a and b separately
     * instead of one long span.
     */
    private static final Pattern PARAM_P = Pattern.compile("\\@\\{(.*?)\\}\\@");

    @Override
    public void pageLoad() {
        // 获取业务组件的guid
        this.rowguid = getRequestParameter("rowguid");
        // 根据业务组件guid，获取对应的业务组件
        this.assembly = api.getSpecialSubassembly(this.rowguid);
        // 如果业务组件不存在
        if (this.assembly == null) {
            // 如果页面没有回传
            if (!isPostback()) {
                // 实例化一个UUID
                this.rowguid = UUID.randomUUID().toString();
                // 添加到viewdata当中
                this.addViewData("rowguid", this.rowguid);
            }
            else {
                // 否则：获取view当中的数据
                this.rowguid = this.getViewData("rowguid");
            }
            // 实例化业务组件，并设置guid以及排序
            this.assembly = new DxpModelSpecialSubassembly();
            // The new entity takes the same guid that save later uses for its parameters, so both
            // stay keyed alike; its order starts at 0.
            this.assembly.setRowGuid(this.rowguid);
            assembly.setOrderNum(0);
        }
        else {
            // isUpdate is worked out again on every request from whether the guid matches a stored
            // component.
            this.isUpdate = true;
        }
    }

    /**
     * 点击保存事件
     */
    public void save() {
        // The parameter JSON is parsed before the branch, so both insert and update store the same
        // list.
        List<Record> list = JsonUtil.jsonToList(this.parameter, Record.class);
        if (this.isUpdate) {
            api.update(this.assembly);
            // In both branches the parameters are written after the component itself.
            api.insertOrUpdateSubassemblyParameter(this.rowguid, list);
            this.addCallbackParam("msg", "修改成功");
            this.insertOperateLog("修改", "模型开发",
                    this.userSession.getDisplayName() + "修改模型组件，组件名："
                            + this.assembly.getName(),
                    "dxp_model_special_subassembly");
        }
        else {
            api.insert(this.assembly);
            api.insertOrUpdateSubassemblyParameter(this.rowguid, list);
            this.addCallbackParam("msg", "新增成功");
            this.insertOperateLog("增加", "模型开发",
                    this.userSession.getDisplayName() + "新增模型组件，组件名："
                            + this.assembly.getName(),
                    "dxp_model_special_subassembly");
        }
    }

    /**
     * 获取业务组件的参数列表
     */
    public DataGridModel<DxpModelSpecialSubassemblyParameter> getDataGridData() {
        if (this.model == null) {
            this.model = new DataGridModel<DxpModelSpecialSubassemblyParameter>() {
                @Override
                public List<DxpModelSpecialSubassemblyParameter> fetchData(
                        int first, int pageSize, String sortField,
                        String sortOrder) {
                    // All parameters of the component are returned in one list; the paging and
                    // sort arguments are ignored and no row count is set.
                    List<DxpModelSpecialSubassemblyParameter> list = api
                            .getParamterBySubassembly(
                                    DxpModelSpecialSubassemblyAddAction.this.rowguid);
                    return list;
                }
            };
        }
        return this.model;
    }

    /**
     * 获取入参
     * 
     * @param json
     * @return
     */
    public List<Record> getParamsAuto(String json) {
        // Line breaks are removed first because "." does not match them, which lets a placeholder
        // split across lines still match.
        List<Record> list = new ArrayList<>();
        // 去除换行后匹配 @{参数名}@
        Matcher m = PARAM_P
                .matcher(json.replaceAll("\r", "").replaceAll("\n", ""));
        // Each match adds one record, and repeated names are not merged, so "@{a}@ @{a}@" gives
        // two records named a.
        while (m.find()) {
            Record record = new Record();
            record.put("name", m.group(1));
            list.add(record);
        }
        return list;
    }

    /**
     * 参数json字符串
     * 
     * @return
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * 设置参数json
     * 
     * @param parameter
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * 获取模型实体
     * 
     * @return
     */
    public DxpModelSpecialSubassembly getAssembly() {
        return assembly;
    }

    /**
     * 设置模型 实体
     * 
     * @param assembly
     */
    public void setAssembly(DxpModelSpecialSubassembly assembly) {
        this.assembly = assembly;
    }

}
