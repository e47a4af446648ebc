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

import java.util.ArrayList;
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

    /** A node added to the exchange server, by the SDK's guid of it. */
    private String node(String url) {
        String nodeName = tag("node");
        new TongDxpUtil(url).addNode("", "E", nodeName, "", "", "");
        return JSON.parseArray(sdk.getNodeList(url, "")).stream().map(o -> (JSONObject) o)
                .filter(n -> nodeName.equals(n.getString("nodename"))).findFirst().get().getString("rowguid");
    }

    @Test
    void tableSubscriptionAndDataJobAreCreated() {
        String url = "http://127.0.0.1:" + port;
        String node = node(url);
        TableField id = new TableField();
        id.setName("id");
        id.setType("varchar");
        id.setIsPk("1");
        id.setIsFilePath("0");
        id.setIsTime("0");
        id.setIsSign("0");
        id.setIsBatch("0");
        ColumnLink link = new ColumnLink();
        link.setSourceField(id);
        link.setTargetField(id);

        DataBase src = db(tag("src"), tag("T"));
        DataBase tgt = db(tag("tgt"), tag("T"));
        String sub = "";
        // created, then changed through the id it was given
        for (String description : new String[] { "创建资源订阅成功", "修改成功" }) {
            JSONObject flow = JSON.parseObject(sdk.createTongFlow(url, node, node, src, tgt, "ou1", "ou2", sub, tag("sub"),
                    3, Arrays.asList(id), Arrays.asList(id), 1, "60", "", Arrays.asList(link), new ArrayList<>(), 1, "",
                    "", 1, "", "admin", false, "admin", "", false));
            assertEquals(description, flow.getString("description"), flow.toJSONString());
            sub = flow.getString("flowGuid");
        }
        JSONObject job = JSON.parseObject(sdk.createDataJobForTong(url, node, db(tag("src"), tag("T")),
                db(tag("tgt"), tag("T")), "ou1", "ou2", "", tag("task"), tag("flow"), 3, Arrays.asList(link), null, 1,
                "60", false, ""));
        assertEquals(1, job.getIntValue("success"), job.toJSONString());
    }
}
