/*
 * Backs the list page of exchange strategies, with a paged grid and a bulk delete. The grid
 * fetches rows and the total count from DxpTemplateApi using the three filter fields that the page
 * binds through the setters. deleteTemp acts on the keys selected in that same grid model, so
 * getDataGridData must have built the model first.
 */
package com.quaralia.dxp.action.template;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.doman.DxpExchangeType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxptemplatelistaction")
@Scope("request")
public class DxpTemplateListAction extends BaseController
{

    private String templateCode;
    private String fromdstype;
    private String targetdstype;
    /**
     * Created lazily on first access and then reused for the rest of the request.
     */
    private DataGridModel<DxpExchangeType> dataGridModel;

    @Autowired
    private DxpTemplateApi api;

    @Override
    public void pageLoad() {}

    public DataGridModel<DxpExchangeType> getDataGridModel() {
        if (dataGridModel == null) {
            dataGridModel = new DataGridModel<DxpExchangeType>() {

                @Override
                public List<DxpExchangeType> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<DxpExchangeType> list = api.getTempList(templateCode, fromdstype, targetdstype, first,
                            pageSize);
                    int count = api.getTempCount(templateCode, fromdstype, targetdstype);
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return dataGridModel;
    }

    public void deleteTemp() {
        List<String> selected = dataGridModel.getSelectKeys();
        StringBuilder temps = new StringBuilder();
        // Names are looked up before deleteTemplates runs, because the records are gone
        // afterwards. An id with no record adds nothing to the log text.
        for (String id : selected) {
            DxpExchangeType type = api.getTemplatByGuid(id);
            if (type != null) {
                temps.append(type.getName()).append(";");
            }
        }
        // The text returned by the api goes unchanged to the page as msg and into the operation
        // log.
        String msg = api.deleteTemplates(selected);
        addCallbackParam("msg", msg);
        insertOperateLog("增加", "交换策略管理",
                userSession.getDisplayName() + "删除交换策略：" + temps.toString() + ";结果：" + msg, "dxp_exchange_type");
    }

    public void initData() {

    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public void setDataGridModel(DataGridModel<DxpExchangeType> dataGridModel) {
        this.dataGridModel = dataGridModel;
    }

    public String getFromdstype() {
        return fromdstype;
    }

    public void setFromdstype(String fromdstype) {
        this.fromdstype = fromdstype;
    }

    public String getTargetdstype() {
        return targetdstype;
    }

    public void setTargetdstype(String targetdstype) {
        this.targetdstype = targetdstype;
    }

}
