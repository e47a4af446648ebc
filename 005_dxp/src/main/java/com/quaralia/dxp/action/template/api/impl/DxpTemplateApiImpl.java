/*
 * Exposes exchange-type template operations as a Spring component. Each method creates a new
 * DxpTemplateService and delegates to it; only getTemplates reshapes data, turning records into
 * select items.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.doman.DxpExchangeType;
import com.quaralia.dxp.service.DxpTemplateService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 数据交换类型Api
 */
@Component
@Service
public class DxpTemplateApiImpl implements DxpTemplateApi
{

    public void updateTemplate(DxpExchangeType temp)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        tempService.update(temp);
    }

    public void insertTemplate(DxpExchangeType temp)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        tempService.insert(temp);
    }

    public DxpExchangeType getTemplatByGuid(String rowguid)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        return tempService.getDxpTemplateByGuid(rowguid);
    }

    /**
     * first and pageSize select the page of results; getTempCount takes the same three filters for
     * the matching total.
     */
    @Override
    public List<DxpExchangeType> getTempList(String templateCode, String fromdstype, String targetdstype, int first,
            int pageSize)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        return tempService.getTypeList(templateCode, fromdstype, targetdstype, first, pageSize);
    }

    public int getTempCount(String templateCode, String fromdstype, String targetdstype)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        return tempService.getTypeCount(templateCode, fromdstype, targetdstype);
    }

    @Override
    public List<SelectItem> getTemplates(String fromdstype, String targetdstype)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        List<Record> list = tempService.getTemplates(fromdstype, targetdstype);
        List<SelectItem> tempList = new ArrayList<SelectItem>();
        for (Record record : list)
        {
            // Each record becomes a select item built from templatecode and then templatename, in
            // the order the service returns them.
            tempList.add(new SelectItem(record.getStr("templatecode"), record.getStr("templatename")));
        }
        return tempList;
    }

    public String deleteTemplates(List<String> guids)
    {
        DxpTemplateService tempService = new DxpTemplateService();
        tempService.deleteTemplat(guids);
        // The success message is returned unconditionally; failures surface only as exceptions
        // from the service.
        return "删除成功！";
    }

}
