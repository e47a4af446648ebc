package com.quaralia.dxp.action.template.api;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.dxp.doman.DxpExchangeType;

import java.util.List;

/**
 * Templates are stored as DxpExchangeType. getTempList pages by a start offset and a row count,
 * not a page index. getTempCount takes the same name, node and sort arguments, so it gives the
 * total for the same list.
 */
public interface DxpTemplateApi {

    /**
     * 更新模板数据
     * 
     * @param template
     * @return void
     */
    void updateTemplate(DxpExchangeType template);

    void insertTemplate(DxpExchangeType template);

    DxpExchangeType getTemplatByGuid(String guid);

    /**
     * 根据模板名称、节点和 怕排序字段查询模板列表
     * 
     * @param templateName
     * @param guid
     * @param sortField
     * @param start
     * @param number
     * @return java.util.List<com.quaralia.dxp.doman.DxpExchangeType>
     */
    List<DxpExchangeType> getTempList(String templateName, String guid, String sortField, int start, int number);

    /**
     * 获得模板个数
     * 
     * @param templateName
     * @param guid
     * @param sortField
     * @return int
     */
    int getTempCount(String templateName, String guid, String sortField);

    /**
     * 根据软件站点和模板名称获取模板下拉用
     * 
     * @param nodeguid
     * @param templateName
     * @return java.util.List<com.quaralia.core.dto.model.SelectItem>
     */
    List<SelectItem> getTemplates(String nodeguid, String templateName);

    /**
     * 删除模板
     * 
     * @param guidList
     * @return java.lang.String
     */
    String deleteTemplates(List<String> guidList);
}
