/*
 * Builds one filtered query over flows left-joined to their scheduler row, serves it as a page and
 * as a total, and moves chosen flows to another node. getFlowInfoList and getFlowInfoCount both
 * get their FROM/WHERE part from getFlowSql, so the page and the count always apply the same
 * filters with the same bound values. The three import methods differ only in the options they
 * pass to importFlows. Every public method opens its own DxpFlowInfoService and closes it in a
 * finally block.
 */
package com.quaralia.dxp.action.update.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.update.api.DxpUpdateFlowApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.service.DxpFlowInfoService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Lists integration ("integrate", flow type 01) or development ("dev", 02/03) flows and brings the
 * selected ones onto a node with the given sync options; the executor regenerates their job files
 * on the next run.
 */
@Component
@Service
public class DxpUpdateFlowApiImpl implements DxpUpdateFlowApi
{

    @Override
    public List<Record> getFlowInfoList(String type, String flowName, String status, int recordIndex,
            int countPerPage) {
        // getFlowSql appends one value per placeholder it adds, in placeholder order, and the
        // array passed to the DAO relies on that order.
        List<Object> params = new ArrayList<>();
        String sql = "select f.rowguid, f.flowname, f.flowtype, f.nodeguid, f.operatedate, s.status"
                + getFlowSql(type, flowName, status, params) + " order by f.operatedate desc";
        DxpFlowInfoService service = new DxpFlowInfoService();
        try {
            // recordIndex and countPerPage go to the DAO unchanged as the page window.
            return service.getDao().findList(sql, recordIndex, countPerPage, Record.class, params.toArray());
        }
        finally {
            service.close();
        }
    }

    @Override
    public int getFlowInfoCount(String type, String flowName, String status) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(1)" + getFlowSql(type, flowName, status, params);
        DxpFlowInfoService service = new DxpFlowInfoService();
        try {
            return service.queryInt(sql, params.toArray());
        }
        finally {
            service.close();
        }
    }

    private String getFlowSql(String type, String flowName, String status, List<Object> params) {
        String sql = " from dxp_flow_info f left join dxp_scheduler s on s.flowguid = f.rowguid"
                + " where (f.publishstatus is NULL or f.publishstatus != ?)";
        params.add(-2);
        // Any type other than "dev", including null, selects flow type 01.
        sql += "dev".equals(type) ? " and f.flowtype in ('02','03')" : " and f.flowtype = '01'";
        if (StringUtil.isNotBlank(flowName)) {
            sql += " and f.flowname like ?";
            // Wrapped in % on both sides for a contains match; % or _ in the input still act as
            // wildcards.
            params.add("%" + flowName + "%");
        }
        if (StringUtil.isNotBlank(status)) {
            // Filtering on s.status drops flows with no scheduler row, because the left join gives
            // them a NULL status.
            sql += " and s.status = ?";
            params.add(status);
        }
        return sql;
    }

    @Override
    public String importFlowDelHis(List<String> flowGuids, String nodeGuid, String synHistoryData, String isTruncate) {
        return importFlows(flowGuids, nodeGuid, synHistoryData, isTruncate, true);
    }

    @Override
    public String importFlow(List<String> flowGuids, String nodeGuid, String synHistoryData, String isTruncate) {
        return importFlows(flowGuids, nodeGuid, synHistoryData, isTruncate, false);
    }

    @Override
    public String importDevFlow(List<String> flowGuids, String nodeGuid) {
        return importFlows(flowGuids, nodeGuid, null, null, false);
    }

    /**
     * Flows whose schedule is enabled are left as they are and named in the message, since their
     * registered job still points at the old node.
     */
    private String importFlows(List<String> flowGuids, String nodeGuid, String synHistoryData, String isTruncate,
            boolean delHis) {
        // Nothing is read or written in this case; the prompt string is returned instead.
        if (flowGuids == null || flowGuids.isEmpty() || StringUtil.isBlank(nodeGuid)) {
            return "请选择流程和节点";
        }
        DxpFlowInfoService service = new DxpFlowInfoService();
        RedisCacheUtil redis = new RedisCacheUtil();
        int count = 0;
        String skipped = "";
        try {
            for (String flowGuid : flowGuids) {
                // Unknown guids are skipped and not counted.
                DxpFlowInfo flow = service.getFlowInfoByGuid(flowGuid);
                if (flow == null) {
                    continue;
                }
                // A scheduler row with status 1 blocks the move; the flow keeps its node and its
                // name is collected for the message.
                if (service.queryBoolean("select count(1) from dxp_scheduler where flowguid = ? and status = 1",
                        flowGuid)) {
                    skipped += flow.getFlowName() + " ";
                    continue;
                }
                // Config is rewritten only when at least one option is given, so importDevFlow,
                // which passes null for both, never changes it, and delHis has no effect unless an
                // option is set. A blank config starts as an empty Record.
                if (StringUtil.isNotBlank(synHistoryData) || StringUtil.isNotBlank(isTruncate)) {
                    Record config = StringUtil.isBlank(flow.getFlowConfig()) ? new Record()
                            : JsonUtil.jsonToObject(flow.getFlowConfig(), Record.class);
                    config.put("synHistoryData", synHistoryData);
                    config.put("isTruncate", isTruncate);
                    String transModels = config.getStr("transModels");
                    // Example: transModels "IU" becomes "IUD", "IUD" stays as it is, and a missing
                    // transModels is not created.
                    if (delHis && transModels != null && !transModels.contains("D")) {
                        config.put("transModels", transModels + "D");
                    }
                    flow.setFlowConfig(JsonUtil.objectToJson(config));
                }
                // Must run before setNodeGuid, because the field is keyed by the node the flow is
                // leaving.
                redis.hdel("DXP_FLOW_MD5", flowGuid + ";" + flow.getNodeGuid());
                flow.setNodeGuid(nodeGuid);
                flow.setOperateDate(new Date());
                service.update(flow);
                count++;
            }
        }
        finally {
            service.close();
        }
        // Example: three guids, one unknown and one with an enabled schedule, give a count of 1
        // plus the skipped name.
        String msg = "成功引入" + count + "个流程";
        if (StringUtil.isNotBlank(skipped)) {
            msg += "，以下流程调度已启用，请先停止：" + skipped.trim();
        }
        return msg;
    }
}
