/*
 * Runs EpointDatats against a local HTTP server that records each request body. The first test
 * checks that rows pass through unchanged and that one JSON array of records is pushed for each
 * row. The second checks how a dxp_batchnum parameter without an underscore is carried into
 * taskguid and sys_category. The server is always stopped in finally.
 */
package com.quaralia.dxp.trans.step.datats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quaralia.dxp.trans.step.StepRunner;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;

class EpointDatatsTest
{
    /** A started datats service on a free port that keeps the body of each push. */
    private static HttpServer serve(List<String> pushes) throws Exception {
        // Port 0 lets the system pick a free loopback port; the tests read it back to build the
        // step URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/datats", exchange -> {
            // Stores the whole body of each request, so the test can parse what the step sent.
            pushes.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void passesRowsOnAndPushesOneRecordPerRow() throws Exception {
        List<String> pushes = new ArrayList<>();
        HttpServer server = serve(pushes);
        try {
            EpointDatatsMeta meta = new EpointDatatsMeta();
            meta.setDefault();
            meta.setDatatsUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/datats");
            meta.setFlowNum("flow1");
            meta.setStepNum("step1");
            meta.allocate(3);
            // id is the key field (isPK "Y"). Per the asserts, its value arrives as ywid,
            // dierrormsg's as errormsg, and these three fields give columnnums 2.
            meta.setFieldName(new String[] { "id", "dierrormsg", "name" });
            meta.setIsPK(new String[] { "Y", "N", "N" });
            RowMeta in = new RowMeta();
            in.addValueMeta(new ValueMetaString("id"));
            in.addValueMeta(new ValueMetaString("dierrormsg"));
            in.addValueMeta(new ValueMetaString("name"));

            // One input row gives exactly one push.
            StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "7", "bad date", "Li" });

            // The row still reaches the output with "name" unchanged after the push.
            assertEquals("Li", out.value(0, "name"));
            assertEquals(1, pushes.size());
            JSONArray records = JSON.parseArray(pushes.get(0));
            assertEquals("7", records.getJSONObject(0).getString("ywid"));
            assertEquals("bad date", records.getJSONObject(0).getString("errormsg"));
            assertEquals(2, records.getJSONObject(0).getIntValue("columnnums"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void aBatchNumberWithoutUnderscoreKeepsTheDefaultTask() throws Exception {
        // This meta is built before the server starts; the URL is set below, once the port is
        // known.
        EpointDatatsMeta meta = new EpointDatatsMeta();
        meta.setDefault();
        meta.allocate(1);
        meta.setFieldName(new String[] { "id" });
        meta.setIsPK(new String[] { "Y" });
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("id"));
        List<String> pushes = new ArrayList<>();
        HttpServer server = serve(pushes);
        try {
            meta.setDatatsUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/datats");
            TransMeta trans = StepRunner.transformation(meta);
            // The parameter's default value has no underscore; the expected record keeps taskguid
            // "1" and carries the whole value in sys_category.
            trans.addParameterDefinition("dxp_batchnum", "20261215", "");

            StepRunner out = StepRunner.run(trans, in, new Object[] { "7" });

            // The row still reaches the output even though the batch value takes the default path.
            assertEquals(1, out.rows.size());
            JSONArray records = JSON.parseArray(pushes.get(0));
            assertEquals("1", records.getJSONObject(0).getString("taskguid"));
            assertEquals("20261215", records.getJSONObject(0).getString("sys_category"));
        } finally {
            server.stop(0);
        }
    }
}
