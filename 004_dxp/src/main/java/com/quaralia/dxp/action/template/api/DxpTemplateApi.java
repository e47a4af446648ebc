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
     * @param templateCode
     * @param fromdstype
     * @param targetdstype
     * @param first
     * @param pageSize
     * @return java.util.List<com.quaralia.dxp.doman.DxpExchangeType>
     */
    List<DxpExchangeType> getTempList(String templateCode, String fromdstype, String targetdstype, int first, int pageSize);

    /**
     * 获得模板个数
     * 
     * @param templateCode
     * @param fromdstype
     * @param targetdstype
     * @return int
     */
    int getTempCount(String templateCode, String fromdstype, String targetdstype);

    /**
     * 根据软件站点和模板名称获取模板下拉用
     * 
     * @param fromdstype
     * @param targetdstype
     * @return java.util.List<com.quaralia.core.dto.model.SelectItem>
     */
    List<SelectItem> getTemplates(String fromdstype, String targetdstype);

    /**
     * 删除模板
     * 
     * @param guidList
     * @return java.lang.String
     */
    String deleteTemplates(List<String> guidList);
}
