/*
 * Serves the settings page for one step of a Kettle transformation held in DxpDevelopmentCache.
 * pageLoad stores stepId, nodeGuid and transGuid from the request. getFieldList, getPreStepMeta
 * and save read those stored values, so pageLoad must run first in the same request. getFieldList
 * and getPreStepMeta report what feeds the step, the option methods reshape shared constant lists
 * into id/text maps for the page, and save passes the edited node to the development API for the
 * stored transformation.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * hdfs文件分析模式控制类
 * 
 */
@RestController("hdfsformataction")
@Scope("request")
public class HdfsFormatAction extends BaseController
{
    // 流程流转API
    private final DxpDevelopmentApi api;

    // 步骤标识
    private String stepId;

    // 节点标识
    private String nodeGuid;
    // 转换标识
    private String transGuid;

    public HdfsFormatAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * 初始化数据
     */
    public void pageLoad() {
        // Because the bean is request scoped, these values last only for the current request.
        // Unlike a postback load, nothing is sent back to the page at this point.
        this.stepId = getRequestParameter("stepId");
        this.nodeGuid = getRequestParameter("nodeGuid");
        this.transGuid = getRequestParameter("transGuid");
    }

    /**
     * 获取上一步map的列(字段列表)
     * 
     * @return
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<>();
        // 调用通用的获取上一步map列表
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            // The previous-step columns come from DxpDataDevelopUtils.GetPreFields. Any exception
            // there is printed and an empty list is returned, so the page does not fail.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(this.stepId, transGuid);
        }
        catch (KettleStepException e) {
            e.printStackTrace();
            return fieldList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        // Only non-blank source field names are offered, each as both value and label. Duplicates
        // are kept in the order they arrive.
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                // 列表添加列
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(sourceField, sourceField));
                }
            }
        }
        return fieldList;
    }

    /**
     * 添加或修改转换
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        // msg stays empty only when parsing and saving both succeed. On success the page gets the
        // success text and flag; on failure it gets the exception message, or its toString when
        // the message is blank.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The nodeForm argument becomes the node's id and replaces any id already in
            // nodeDetail.
            node.put("id", nodeForm);
            // 保存节点并修改转换
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * 获取上一步的步骤
     * 
     * @return
     */
    public List<StepMeta> getPreStepMeta() {
        // Without the transformation for transGuid in DxpDevelopmentCache the list is empty.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        // Steps are matched by comparing their object id as a string with the stored stepId.
        for (StepMeta step : allsteps) {
            if (String.valueOf(step.getObjectId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }
        // Kettle's TransMeta works out which steps have hops leading into the matched step.
        return meta.findPreviousSteps(localStep);
    }

    /**
     * 修剪类型集合
     * 
     * @return
     */
    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Each option is reshaped into a map: the SelectItem value goes under id and its text
        // under text.
        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        Map<String, Object> map;
        for (SelectItem selectItem : list) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 取值字段
     * 
     * @return
     */
    public List<Map<String, Object>> getValueType() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Same id/text reshaping, applied to the value-type options.
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        Map<String, Object> map;
        for (SelectItem selectItem : list) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 格式类型集合
     * 
     * @return
     */
    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Same id/text reshaping, applied to the full format list that getFormatByType slices.
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        Map<String, Object> map;
        for (SelectItem selectItem : list) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 根据字段取值字段，返回不同类型的格式集合
     * 
     * @param id
     * @return
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // 全部类型集合
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        // 对应结果集合
        List<SelectItem> formatList = null;
        // Value-type ids "4", "6" and "0" select entries 20 to 27 of the format list, "3" selects
        // entries 0 to 19, and any other id returns an empty list. The format list must hold at
        // least 28 entries, or subList throws IndexOutOfBoundsException.
        if ("4".equals(id) || "6".equals(id) || "0".equals(id)) {
            formatList = list.subList(20, 28);
        }
        else if ("3".equals(id)) {
            formatList = list.subList(0, 20);
        }
        // 其他类型，没有格式
        else {
            return result;
        }
        Map<String, Object> map;
        for (SelectItem selectItem : formatList) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid() {
        return transGuid;
    }

    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }
}
