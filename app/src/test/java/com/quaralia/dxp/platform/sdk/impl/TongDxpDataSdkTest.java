package com.quaralia.dxp.platform.sdk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.platform.sdk.DataCenterSdk;
import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;
import com.quaralia.dxp.platform.util.TongDxpUtil;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.server.LocalServerPort;

/** The TONG back end of the SDK against the exchange server stand-in that the started program serves. */
class TongDxpDataSdkTest extends WebActionTest
{
    @LocalServerPort
    private int port;

    private final DxpFlowInterface sdk = DataCenterSdk.getInstance("TONG");

    private static DataBase db(String name, String table) {
        DataBase db = new DataBase();
        db.setName(name);
        db.setDbtype("mysql");
        db.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
        db.setUsername("dxp");
        db.setPassword("dxp");
        db.setDbname("dxp");
        db.setTablename(table);
        return db;
    }

    @Test
    void subscriptionIsCreatedStartedStoppedAndDeleted() {
        String url = "http://127.0.0.1:" + port;
        String nodeName = tag("node");
        new TongDxpUtil(url).addNode("", "E", nodeName, "", "", "");
        JSONObject node = JSON.parseArray(sdk.getNodeList(url, "")).stream().map(o -> (JSONObject) o)
                .filter(n -> nodeName.equals(n.getString("nodename"))).findFirst().get();
        TableField id = new TableField();
        id.setName("id");
        id.setType("varchar");
        id.setIsPk("1");
        ColumnLink link = new ColumnLink();
        link.setSourceField(id);
        link.setTargetField(id);

        JSONObject created = JSON.parseObject(sdk.createIntegraFlow(url, node.getString("rowguid"), db(tag("src"), "T_A"),
                db(tag("tgt"), "T_B"), "", "", "", tag("plan"), 3, false, Arrays.asList(id), Arrays.asList(link), null,
                1, 60, 0, 0, 0, 0, 0));
        assertEquals(1, created.getIntValue("success"), created.toJSONString());
        String sub = created.getString("flowguid");
        assertEquals("启动", JSON.parseObject(sdk.getJobStatus(url, sub)).getString("status"));
        assertEquals(1, JSON.parseObject(sdk.changeStatus(url, sub, 0)).getIntValue("success"));
        assertEquals("停止", JSON.parseObject(sdk.getJobStatus(url, sub)).getString("status"));
        assertEquals(1, JSON.parseObject(sdk.deleteJob(url, sub)).getIntValue("success"));
        assertEquals("未知", JSON.parseObject(sdk.getJobStatus(url, sub)).getString("status"));
    }

    @Test
    void dataSourceIsSyncedThenChangedAndRemoved() {
        String url = "http://127.0.0.1:" + port;
        DataSource ds = new DataSource();
        ds.setName(tag("ds"));
        ds.setDbtype("mysql");
        ds.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
        ds.setUsername("dxp");
        ds.setPassword("dxp");
        ds.setDbname("dxp");
        ds.setNodeGuid("n1");
        JSONObject added = JSON.parseObject(sdk.syncDataSource(url, ds.getName(), ds));
        assertEquals("数据源新增成功！", added.getString("description"), added.toJSONString());
        JSONObject changed = JSON.parseObject(sdk.syncDataSource(url, ds.getName(), ds));
        assertEquals(added.getString("dsid"), changed.getString("dsid"), changed.toJSONString());
        assertTrue(sdk.delDataSource(url, added.getString("dsid")).contains("删除数据源成功"));
    }
}
