package com.quaralia.dxp.action.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A data source the manager pushes to a node (the platform's own MariaDB), listed, tested and deleted. */
class DxpDataSourcePagesTest extends WebActionTest
{
    @Test
    void syncListTestDelete() {
        requires(DataSourceExtendInfoApi.class, DxpNodeApi.class, DxpFlowInfoApi.class);
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String name = tag("ds");
        JSONObject db = new JSONObject();
        db.put("name", name);
        db.put("nodeGuid", node);
        db.put("ouguid", "");
        db.put("url", "jdbc:mysql://127.0.0.1:3306/dxp");
        db.put("username", "dxp");
        db.put("password", "dxp");
        JSONObject synced = JSON.parseObject(post("/rest/dxpNode/syncDataSource",
                new JSONObject(Collections.singletonMap("dataBase", db)).toJSONString()));
        assertEquals(1, synced.getIntValue("success"), synced.toJSONString());
        String dsid = synced.getString("dsid");

        JSONArray rows = call("dxpdatasourcelistaction", "getDataGridData", "dataSourceName", name, "nodeName", node)
                .getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(dsid, rows.getJSONObject(0).getString("dsid"));
        assertEquals("连接成功！", call("dxpdatasourcelistaction", "testConnection", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("connected"));

        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, fromdsid) values (?,?,'01',?)", flow,
                tag("f"), dsid);
        assertEquals("存在任务使用了该数据源，无法删除！", call("dxpdatasourcelistaction", "deleteSelected", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("result"));
        jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
        assertEquals("success", call("dxpdatasourcelistaction", "deleteSelected", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("result"));
        assertEquals(0, call("dxpdatasourcelistaction", "getDataGridData", "dataSourceName", name)
                .getIntValue("rowCount"));
    }
}
