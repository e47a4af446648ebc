/*
 * Covers data sources from two directions. One is pushed through the REST endpoint
 * /rest/dxpNode/syncDataSource; the other is entered on the add page, whose secret fields arrive
 * SM2-encrypted. A pushed source is listed by name and node and connects. It cannot be deleted
 * while a dxp_flow_info row names it as fromdsid. Page entries are tried with conntype 0 (server
 * and database only) and conntype 1 (a connection string), and once for Kafka with blank
 * credentials. The sm2 helper encrypts with the configured public key, and the injected
 * spring.datasource values supply a working host, database and login.
 */
package com.quaralia.dxp.action.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.WebActionTest;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** A data source the manager pushes to a node (the platform's own MariaDB), listed, tested and deleted. */
class DxpDataSourcePagesTest extends WebActionTest
{
    @Test
    void syncListTestDelete() {
        // A fresh node guid for the extend info the sync creates.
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
        // The body wraps the description under dataBase. The answer carries success and the new
        // dsid.
        JSONObject synced = JSON.parseObject(post("/rest/dxpNode/syncDataSource",
                new JSONObject(Collections.singletonMap("dataBase", db)).toJSONString()));
        assertEquals(1, synced.getIntValue("success"), synced.toJSONString());
        String dsid = synced.getString("dsid");

        // Filtered by both source name and node, the grid must show exactly the synced row.
        JSONArray rows = call("dxpdatasourcelistaction", "getDataGridData", "dataSourceName", name, "nodeName", node)
                .getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(dsid, rows.getJSONObject(0).getString("dsid"));
        assertEquals("连接成功！", call("dxpdatasourcelistaction", "testConnection", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("connected"));

        String flow = UUID.randomUUID().toString();
        // A flow that uses the source as fromdsid.
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, fromdsid) values (?,?,'01',?)", flow,
                tag("f"), dsid);
        // While the flow exists, deleteSelected answers a refusal message instead of success.
        assertEquals("存在任务使用了该数据源，无法删除！", call("dxpdatasourcelistaction", "deleteSelected", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("result"));
        // Once the flow row is gone, the same delete succeeds.
        jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
        assertEquals("success", call("dxpdatasourcelistaction", "deleteSelected", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("result"));
        // The name filter alone then finds no rows.
        assertEquals(0, call("dxpdatasourcelistaction", "getDataGridData", "dataSourceName", name)
                .getIntValue("rowCount"));
    }

    /**
     * Injected from the application settings, so the page tests connect with the same login as the
     * application.
     */
    @Value("${spring.datasource.url}")
    private String url;

    @Value("${spring.datasource.username}")
    private String user;

    @Value("${spring.datasource.password}")
    private String password;

    /** As the page sends a secret field: SM2 with the platform's public key, C1C3C2, hex. */
    private static String sm2(String text) throws Exception {
        // sm2p256v1 curve. The configured public key is a hex-encoded point decoded onto it.
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECPublicKeyParameters key = new ECPublicKeyParameters(
                x9.getCurve().decodePoint(Hex.decode(ConfigUtil.getConfigValue("sm2.publickey"))),
                new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH()));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // true selects encryption. A fresh SecureRandom makes repeated encryptions of the same
        // text differ, so encrypted fields can't be compared as text.
        engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        // The whole UTF-8 text goes in as one block, and the ciphertext is returned as hex, the
        // form the fields carry.
        return Hex.toHexString(engine.processBlock(in, 0, in.length));
    }

    @Test
    void enteredByServerAndDatabaseWithoutConnectionString() throws Exception {
        String host = url.substring(url.indexOf("//") + 2, url.indexOf('/', url.indexOf("//") + 2));
        JSONObject ds = new JSONObject();
        ds.put("dsname", tag("ds"));
        ds.put("dstype", "mysql");
        // conntype 0 with an empty connection string leaves servername and dbname as the only
        // location.
        ds.put("conntype", "0");
        ds.put("loginuser", sm2(user));
        // A wrong password first must answer "failed", which shows the test really connects.
        ds.put("loginpwd", sm2(password + "-wrong"));
        ds.put("servername", sm2(host));
        ds.put("dbname", sm2(url.substring(url.lastIndexOf('/') + 1).split("\\?")[0]));
        ds.put("connectionstring", "");
        assertEquals("failed", call("dxpdatasourceaction", "testConnection", "dataSource", ds)
                .getJSONObject("callbackParams").getString("connected"));
        // The same entry with the right password then connects.
        ds.put("loginpwd", sm2(password));
        assertEquals("success", call("dxpdatasourceaction", "testConnection", "dataSource", ds)
                .getJSONObject("callbackParams").getString("connected"));
        // Saved with empty extend info, so no node is attached.
        assertEquals("保存成功", msg(call("dxpdatasourceaction", "add", "dataSource", ds, "dataSourceExtendInfo",
                new JSONObject())));
        // dsid is looked up by the unique name for the list page calls.
        String dsid = jdbc.queryForObject("select dsid from datasource where dsname=?", String.class,
                ds.getString("dsname"));
        try {
            assertEquals("连接成功！", call("dxpdatasourcelistaction", "testConnection", "params",
                    Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("connected"));
        }
        finally {
            // Deleted in finally, so a failed connection assertion still removes the source.
            call("dxpdatasourcelistaction", "deleteSelected", "params", Collections.singletonList(dsid));
        }
    }

    @Test
    void addedThroughThePageWithEncryptedFields() throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String name = tag("ds");
        // Same parsing as above: host with port, then the database name without its query part.
        String host = url.substring(url.indexOf("//") + 2, url.indexOf('/', url.indexOf("//") + 2));
        String db = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
        JSONObject ds = new JSONObject();
        ds.put("dsname", name);
        ds.put("dstype", "mysql");
        // conntype 1 with an encrypted connection string built from the same host and database.
        ds.put("conntype", "1");
        ds.put("loginuser", sm2(user));
        ds.put("loginpwd", sm2(password));
        ds.put("servername", sm2(host));
        ds.put("dbname", sm2(db));
        ds.put("connectionstring", sm2("jdbc:mysql://" + host + "/" + db));
        // The extend info ties the new source to the node created above.
        JSONObject ext = new JSONObject(Collections.singletonMap("nodeguid", node));
        assertEquals("success", call("dxpdatasourceaction", "testConnection", "dataSource", ds, "dataSourceExtendInfo",
                ext).getJSONObject("callbackParams").getString("connected"));
        assertEquals("保存成功", msg(call("dxpdatasourceaction", "add", "dataSource", ds, "dataSourceExtendInfo", ext)));
        JSONArray rows = call("dxpdatasourcelistaction", "getDataGridData", "dataSourceName", name).getJSONArray("rows");
        // The list shows servername decrypted, equal to the plain host.
        assertEquals(host, rows.getJSONObject(0).getString("servername"));
        String dsid = rows.getJSONObject(0).getString("dsid");
        assertEquals("连接成功！", call("dxpdatasourcelistaction", "testConnection", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("connected"));
        // No flow uses this source, so deletion succeeds.
        assertEquals("success", call("dxpdatasourcelistaction", "deleteSelected", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("result"));

        // Kafka without Kerberos: the principal, which becomes the login user, is blank
        JSONObject kafka = new JSONObject();
        kafka.put("dsname", tag("kafka"));
        kafka.put("dstype", "kafka");
        kafka.put("servername", sm2("127.0.0.1:9092"));
        // Only the broker address is encrypted. The other secret fields go as empty strings.
        for (String blank : new String[] {"loginuser", "loginpwd", "dbname", "connectionstring"}) {
            kafka.put(blank, "");
        }
        try {
            // The extend info here is a plain map holding only the principal.
            assertEquals("保存成功", msg(call("dxpdatasourceaction", "add", "dataSource", kafka, "dataSourceExtendInfo",
                    Collections.singletonMap("principal", ""))));
            rows = call("dxpdatasourcelistaction", "getDataGridData", "dataSourceName", kafka.getString("dsname"))
                    .getJSONArray("rows");
            // The broker address is listed decrypted.
            assertEquals("127.0.0.1:9092", rows.getJSONObject(0).getString("servername"));
        }
        finally {
            // Removed by SQL on the name in every case, rather than through the page.
            jdbc.update("delete from datasource where dsname=?", kafka.getString("dsname"));
        }
    }
}
