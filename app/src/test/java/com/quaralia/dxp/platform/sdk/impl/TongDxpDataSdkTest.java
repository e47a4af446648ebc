/*
 * Drives the SDK back end returned by DataCenterSdk.getInstance against the exchange endpoints
 * served by the started program, and judges each call by the JSON text it returns. Each test first
 * adds a node through TongDxpUtil and finds its guid through the SDK's node list. It then creates,
 * changes, reads and deletes data sources, subscriptions or jobs on that node. The private helpers
 * build the shared pieces: one local MySQL connection per side, a self-mapped primary-key column,
 * and the long argument lists of the subscription and job calls, with admin as both user and
 * examiner.
 */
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
import com.quaralia.dxp.platform.sdk.domain.ServerIp;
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
    /**
     * Spring Boot fills this with the port of the test web server, and every test builds its base
     * URL from it.
     */
    @LocalServerPort
    private int port;

    private final DxpFlowInterface sdk = DataCenterSdk.getInstance("TONG");

    /**
     * Every connection points at the same local MySQL schema with fixed credentials, so source and
     * target differ only by display name and table.
     */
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
        // No servers are attached to this node; the node helper further down passes server ids in
        // the fifth argument instead.
        new TongDxpUtil(url).addNode("", "E", nodeName, "", "", "");
        // addNode does not return the guid, so it is found by scanning the node list for the name;
        // get() fails the test if the node is not listed.
        JSONObject node = JSON.parseArray(sdk.getNodeList(url, "")).stream().map(o -> (JSONObject) o)
                .filter(n -> nodeName.equals(n.getString("nodename"))).findFirst().get();
        // One varchar primary-key column mapped onto itself is the whole column mapping of this
        // flow.
        TableField id = new TableField();
        id.setName("id");
        id.setType("varchar");
        id.setIsPk("1");
        ColumnLink link = new ColumnLink();
        link.setSourceField(id);
        link.setTargetField(id);

        // The reply carries success and the flowguid that every later call in this test uses.
        JSONObject created = JSON.parseObject(sdk.createIntegraFlow(url, node.getString("rowguid"), db(tag("src"), "T_A"),
                db(tag("tgt"), "T_B"), "", "", "", tag("plan"), 3, false, Arrays.asList(id), Arrays.asList(link), null,
                1, 60, 0, 0, 0, 0, 0));
        // The whole reply is the assertion message, so a failed create shows the server's reason.
        assertEquals(1, created.getIntValue("success"), created.toJSONString());
        String sub = created.getString("flowguid");
        // A new flow reports the first status text. changeStatus with 0 moves it to the second
        // text, and after deletion a lookup of the same guid still answers, with a third text
        // rather than an error.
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
        // Syncing is keyed by the data source name; the first call adds the source and returns the
        // dsid that the later checks compare against.
        JSONObject added = JSON.parseObject(sdk.syncDataSource(url, ds.getName(), ds));
        assertEquals("数据源新增成功！", added.getString("description"), added.toJSONString());
        // A second sync of the same name must change the existing entry rather than add another,
        // so the dsid stays equal; the third call shows this holds on repeat.
        JSONObject changed = JSON.parseObject(sdk.syncDataSource(url, ds.getName(), ds));
        assertEquals(added.getString("dsid"), changed.getString("dsid"), changed.toJSONString());
        changed = JSON.parseObject(sdk.syncDataSource(url, ds.getName(), ds));
        assertEquals(added.getString("dsid"), changed.getString("dsid"), changed.toJSONString());
        // The reply to deletion is checked by substring rather than parsed as JSON.
        assertTrue(sdk.delDataSource(url, added.getString("dsid")).contains("删除数据源成功"));
    }

    /** A node added to the exchange server holding the given servers, by the SDK's guid of it. */
    private String node(String url, String nodeName, String serverIds) {
        new TongDxpUtil(url).addNode("", "E", nodeName, "", serverIds, "");
        return JSON.parseArray(sdk.getNodeList(url, "")).stream().map(o -> (JSONObject) o)
                .filter(n -> nodeName.equals(n.getString("nodename"))).findFirst().get().getString("rowguid");
    }

    private String node(String url) {
        return node(url, tag("node"), "");
    }

    /**
     * Every flag of the field is set explicitly, with only the primary-key flag at "1", and one
     * field object serves as both source and target.
     */
    private static ColumnLink link() {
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
        return link;
    }

    /** A table subscription on the node (a new one when id is blank), as user and examiner admin. */
    private JSONObject tongFlow(String url, String node, DataBase src, DataBase tgt, String id, String name,
            boolean isApply, boolean isSynHistory) {
        // The field lists come from one link() call, and the mapping list from a second call, so
        // the lists hold separate but equal fields.
        TableField field = link().getSourceField();
        // The same node guid fills both the source and target node slots. isApply and isSynHistory
        // pass straight through, so tests can switch publish approval and history sync.
        return JSON.parseObject(sdk.createTongFlow(url, node, node, src, tgt, "ou1", "ou2", id, name, 3,
                Arrays.asList(field), Arrays.asList(field), 1, "60", "", Arrays.asList(link()), new ArrayList<>(), 1,
                "", "", 1, "", "admin", isApply, "admin", "sso", isSynHistory));
    }

    private JSONObject tongFlow(String url, String node, boolean isApply, boolean isSynHistory) {
        return tongFlow(url, node, db(tag("src"), tag("T")), db(tag("tgt"), tag("T")), "", tag("sub"), isApply,
                isSynHistory);
    }

    private JSONObject dataJob(String url, String node, boolean isCreateTrigger) {
        return JSON.parseObject(sdk.createDataJobForTong(url, node, db(tag("src"), tag("T")),
                db(tag("tgt"), tag("T")), "ou1", "ou2", "", tag("task"), tag("flow"), 3, Arrays.asList(link()), null, 1,
                "60", isCreateTrigger, "sso"));
    }

    /** A folder of the node subscribed to on the node (changed when id is not blank), as user and examiner admin. */
    private JSONObject folderJob(String url, String node, String id, String subName, boolean isApply) {
        // Both node slots get the same guid. A blank id creates a subscription, a known flowGuid
        // changes it, and on create the server refuses a name that is already taken.
        return JSON.parseObject(sdk.createFolderJobForTong(url, id, 1, "60", "", subName, "ou1", "ou2", node, node,
                "/in", "/out", 1, "", "", 1, "", "1", "admin", isApply, "admin"));
    }

    private String server(String url) {
        ServerIp ip = new ServerIp();
        ip.setIp("127.0.0.1");
        return JSON.parseObject(new TongDxpUtil(url).addServers(tag("srv"), "", "", "", "", Arrays.asList(ip)))
                .getString("data");
    }

    @Test
    void tableSubscriptionIsCreatedChangedReadAndDeleted() {
        String url = "http://127.0.0.1:" + port;
        String node = node(url);
        DataBase src = db(tag("src"), tag("T"));
        DataBase tgt = db(tag("tgt"), tag("T"));
        // Starts blank so the first pass creates; each pass stores the reply's flowGuid, so the
        // second pass changes the same subscription.
        String sub = "";
        // created, then changed through the id it was given
        for (String description : new String[] { "创建资源订阅成功", "修改成功" }) {
            JSONObject flow = tongFlow(url, node, src, tgt, sub, "sub" + src.getName(), false, false);
            assertEquals(description, flow.getString("description"), flow.toJSONString());
            sub = flow.getString("flowGuid");
        }
        assertEquals("1", JSON.parseObject(sdk.getSourceSubStatus(url, "admin", sub)).getString("status"));
        assertEquals(1, JSON.parseObject(sdk.deleteSouceDBFlow(url, "admin", sub)).getIntValue("success"));
        // After deletion the status lookup fails with success 0 instead of giving a status.
        assertEquals(0, JSON.parseObject(sdk.getSourceSubStatus(url, "admin", sub)).getIntValue("success"));
    }

    @Test
    void tableAndFolderPublishesAreApproved() {
        String url = "http://127.0.0.1:" + port;
        String node = node(url);
        JSONObject table = tongFlow(url, node, true, false);
        assertEquals("创建资源订阅成功", table.getString("description"), table.toJSONString());
        JSONObject folder = folderJob(url, node, "", tag("sub"), true);
        assertEquals("订阅成功！", folder.getString("description"), folder.toJSONString());
    }

    @Test
    void historyIsSyncedAndTriggerBuilt() {
        String url = "http://127.0.0.1:" + port;
        String node = node(url);
        JSONObject flow = tongFlow(url, node, false, true);
        assertEquals("创建资源订阅成功", flow.getString("description"), flow.toJSONString());
        JSONObject job = dataJob(url, node, true);
        assertEquals(1, job.getIntValue("success"), job.toJSONString());
    }

    @Test
    void folderSubscriptionIsChangedStartedStoppedAndDeleted() {
        String url = "http://127.0.0.1:" + port;
        // A folder subscription here needs a node that holds a server, so one is registered first.
        String node = node(url, tag("node"), server(url));
        String subName = tag("sub");
        String sub = folderJob(url, node, "", subName, false).getString("flowGuid");
        // The same name with a blank id again must be refused instead of creating a second
        // subscription.
        JSONObject repeated = folderJob(url, node, "", subName, false);
        assertEquals("订阅失败：名字重复", repeated.getString("description"), repeated.toJSONString());
        JSONObject changed = folderJob(url, node, sub, subName, false);
        assertEquals("订阅修改成功！", changed.getString("description"), changed.toJSONString());
        // Each flag set by changeFolderSubStatus is read back as the status string, first 1 and
        // then 0.
        for (int flag : new int[] { 1, 0 }) {
            JSONObject changedStatus = JSON.parseObject(sdk.changeFolderSubStatus(url, "admin", sub, flag));
            assertEquals(1, changedStatus.getIntValue("success"));
            assertEquals(String.valueOf(flag),
                    JSON.parseObject(sdk.getSourceFolderSubStatus(url, "admin", sub)).getString("status"));
        }
        assertEquals(1, JSON.parseObject(sdk.delFolderSub(url, "admin", sub)).getIntValue("success"));
        // A second delete of the same guid reports success 0.
        assertEquals(0, JSON.parseObject(sdk.delFolderSub(url, "admin", sub)).getIntValue("success"));
    }

    @Test
    void jobsFindTheServerOfTheirNode() {
        String url = "http://127.0.0.1:" + port;
        String nodeName = tag("node");
        String node = node(url, nodeName, server(url));
        // The lookup is by node name, not guid, and returns the ip of the server attached to that
        // node.
        assertEquals(Arrays.asList("127.0.0.1"), sdk.getTongIps(url, nodeName));
        JSONObject file = JSON.parseObject(sdk.createFileJobForTong(url, "", 60, tag("plan"), node, node, "127.0.0.1",
                "127.0.0.1", "/in", "/out", "/bak"));
        assertEquals(1, file.getIntValue("success"), file.toJSONString());
        JSONObject job = dataJob(url, node, false);
        assertEquals(1, job.getIntValue("success"), job.toJSONString());
    }
}
