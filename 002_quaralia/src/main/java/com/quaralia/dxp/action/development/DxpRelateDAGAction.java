/*
 * Builds the node and link arrays for a diagram of one flow and the flows related to it. getData
 * creates the start node for the given id. If that flow has relations, getData adds the related
 * flows and one further level below each of them. getChildNode turns the related-flow records of
 * one flow into child nodes, plus from/to links that carry the child's status. Each status comes
 * from the flow's last scheduler log.
 */
package com.quaralia.dxp.action.development;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpFlowUploadApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务关联DAG页面对应的后台
 */
@RestController("dxprelatedagaction")
@Scope("request")
public class DxpRelateDAGAction extends BaseController
{

    /**
     * 上传服务
     */
    @Autowired
    private DxpFlowUploadApi uploadService;
    /**
     * DxpFlowInfoApi
     */
    @Autowired
    private DxpFlowInfoApi dxpFlowInfoService;

    /**
     * DxpSchedulerLogApi
     */
    @Autowired
    private DxpSchedulerLogApi schedulerLogService;

    @Autowired
    private DxpFlowRelateApi flowRelateService;

    @Override
    public void pageLoad() {
    }

    public Record getData(String id) {
        Record result = new Record();
        List<JSONObject> nodeDataArray = new ArrayList<JSONObject>();
        List<JSONObject> linkDataArray = new ArrayList<JSONObject>();

        // Status mapping: "-1" and "0" become "2", null becomes "0", and any other value passes
        // through. getChildNode applies the same mapping.
        String status = schedulerLogService.getLastLogStatus(id);
        if ("-1".equals(status) || "0".equals(status)) {
            status = "2";
        }
        else if (status == null) {
            status = "0";
        }

        String name = dxpFlowInfoService.getFlowName(id);
        Boolean hasChild = uploadService.isFlowRelate(id);
        JSONObject start = new JSONObject();
        start.put("key", id);
        start.put("category", "start");
        start.put("text", name);
        start.put("hasChild", hasChild);
        start.put("status", status);
        nodeDataArray.add(start);
        // Goes two levels deep. If A relates to B and C, and B relates to D, the nodes are A, B,
        // C, D and the links are A→B, A→C, B→D. D's own relations are not fetched, though its
        // hasChild flag is still set.
        if (hasChild) {
            JSONObject childRecord = getChildNode(id);
            // The fastjson arrays are serialized and parsed back to obtain typed lists of
            // JSONObject.
            nodeDataArray.addAll(JSONObject.parseArray(
                    JSONObject.toJSONString(childRecord.getJSONArray("nodeDataArray")), JSONObject.class));
            linkDataArray.addAll(JSONObject.parseArray(
                    JSONObject.toJSONString(childRecord.getJSONArray("linkDataArray")), JSONObject.class));

            // The first-level children are parsed again so that each child's key can be expanded
            // one more level.
            List<JSONObject> childList = JSONObject.parseArray(
                    JSONObject.toJSONString(childRecord.getJSONArray("nodeDataArray")), JSONObject.class);
            for (JSONObject jsonObject : childList) {
                JSONObject cr = getChildNode(jsonObject.getString("key"));
                nodeDataArray.addAll(JSONObject.parseArray(
                        JSONObject.toJSONString(cr.getJSONArray("nodeDataArray")), JSONObject.class));
                linkDataArray.addAll(JSONObject.parseArray(
                        JSONObject.toJSONString(cr.getJSONArray("linkDataArray")), JSONObject.class));
            }
        }
        result.put("nodeDataArray", nodeDataArray);
        result.put("linkDataArray", linkDataArray);
        return result;
    }

    /**
     * Each related record becomes a node keyed by its rowguid and labelled with its flowname, with
     * a hasChild flag from the upload API. Each node also gets a link from the given flow to that
     * node. An empty relation list gives two empty arrays.
     */
    public JSONObject getChildNode(String flowguid) {
        JSONObject result = new JSONObject();
        List<Record> list = flowRelateService.getRelateFlow(flowguid);
        List<JSONObject> nodeDataArray = new ArrayList<JSONObject>();
        List<JSONObject> linkDataArray = new ArrayList<JSONObject>();
        for (Record record : list) {
            JSONObject child = new JSONObject();
            String id = record.getStr("rowguid");
            String status = schedulerLogService.getLastLogStatus(id);
            if ("-1".equals(status) || "0".equals(status)) {
                status = "2";
            }
            else if (status == null) {
                status = "0";
            }
            Boolean hasChild = uploadService.isFlowRelate(id);
            child.put("key", record.getStr("rowguid"));
            child.put("text", record.getStr("flowname"));
            child.put("hasChild", hasChild);
            child.put("status", status);
            nodeDataArray.add(child);

            JSONObject link = new JSONObject();
            link.put("from", flowguid);
            link.put("to", child.getString("key"));
            // The link takes the child's mapped status, so each edge is coloured by the state of
            // its target flow.
            link.put("status", child.getString("status"));
            linkDataArray.add(link);
        }
        result.put("nodeDataArray", nodeDataArray);
        result.put("linkDataArray", linkDataArray);
        return result;
    }
}
