/*
 * Backs the page that creates or edits one exchange strategy record (DxpExchangeType). pageLoad
 * works out the mode from the rowguid request parameter and prepares dataBean. save then inserts
 * or updates that same bean through DxpTemplateApi, choosing by the isEdit flag that pageLoad set.
 * The bean is request scoped, so pageLoad must have run on the same request before save.
 */
package com.quaralia.dxp.action.template;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.util.DataUtil;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.doman.DxpExchangeType;
import com.quaralia.frame.service.metadata.mis.util.CodeModalFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxptemplateaddaction")
@Scope("request")
public class DxpTemplateAddAction extends BaseController
{

    private String rowguid = "";
    private DxpExchangeType dataBean;
    /**
     * True only when pageLoad found an existing record for rowguid; save reads it to choose update
     * over insert.
     */
    private Boolean isEdit;

    @Autowired
    private DxpTemplateApi api;

    private List<SelectItem> templateModel = new ArrayList<>();

    @Override
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        // A blank rowguid and a rowguid that matches no record both fall back to a fresh bean with
        // a new random UUID and the current time, so such a link opens an empty form that saves as
        // an insert.
        if (StringUtil.isNotBlank(rowguid)) {
            dataBean = api.getTemplatByGuid(rowguid);
            if (dataBean != null) {
                isEdit = true;
            }
            else {
                dataBean = new DxpExchangeType();
                dataBean.setRowguid(UUID.randomUUID().toString());
                dataBean.setInsertDate(new Date());
                isEdit = false;
            }
        }
        else {
            dataBean = new DxpExchangeType();
            dataBean.setInsertDate(new Date());
            dataBean.setRowguid(UUID.randomUUID().toString());
            isEdit = false;
        }
    }

    public void save() {
        String msg = "";
        if (isEdit) {
            api.updateTemplate(dataBean);
            msg = "更新成功";
        }
        else {
            api.insertTemplate(dataBean);
            msg = "新增成功";
        }
        addCallbackParam("msg", msg);
        // The log entry is built the same way for update and insert; only the msg part tells them
        // apart.
        insertOperateLog("增加", "新增策略",
                userSession.getDisplayName() + "新增交换策略：" + dataBean.getName() + ";结果：" + msg, "dxp_exchange_type");
    }

    /**
     * 交换模板下拉框
     * 
     * @return
     */
    public List<SelectItem> getTemplates() {
        // Rebuilt from the code list on every call rather than reused from templateModel.
        templateModel = DataUtil.convertMap2ComboBox(
                (List) CodeModalFactory.factory("下拉列表", "交换策略", null, false));
        return templateModel;
    }

    public DxpExchangeType getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpExchangeType dataBean) {
        this.dataBean = dataBean;
    }

}
