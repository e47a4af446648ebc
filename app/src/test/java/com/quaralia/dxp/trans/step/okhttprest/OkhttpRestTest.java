/*
 * Runs OkhttpRest against a local server that echoes back what it received. The checks show one
 * call per row. The method, a query parameter, a header and the JSON body are all taken from the
 * configured fields. The response text lands in the added field.
 */
package com.quaralia.dxp.trans.step.okhttprest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

class OkhttpRestTest
{
    @Test
    void callsTheUrlOncePerRowAndAddsTheAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The answer puts method, query, X-Token header, Content-Type header and body together
        // with spaces, so one string shows how each request was built.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
            // The length is known up front, so it is sent as the exact response size.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            OkhttpRestMeta meta = new OkhttpRestMeta();
            meta.setDefault();
            meta.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            meta.setMethod("POST");
            // "JSON" makes the request carry "application/json; charset=utf-8", as the expected
            // answers show.
            meta.setApplicationType("JSON");
            meta.setBodyField("body");
            // Name of the field that receives the response body.
            meta.setFieldName("answer");
            // Each row's "token" value is sent as the X-Token header.
            meta.setHeaderField(new String[] { "token" });
            meta.setHeaderName(new String[] { "X-Token" });
            // Each row's "id" value goes into the query as id=...
            meta.setParameterField(new String[] { "id" });
            meta.setParameterName(new String[] { "id" });
            RowMeta in = new RowMeta();
            in.addValueMeta(new ValueMetaString("id"));
            in.addValueMeta(new ValueMetaString("token"));
            in.addValueMeta(new ValueMetaString("body"));

            // Two rows give two calls; each answer echoes only its own row's id, token and body.
            StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "1", "t1", "{\"a\":1}" },
                    new Object[] { "2", "t2", "{}" });

            assertEquals("POST id=1 t1 application/json; charset=utf-8 {\"a\":1}", out.value(0, "answer"));
            assertEquals("POST id=2 t2 application/json; charset=utf-8 {}", out.value(1, "answer"));
        } finally {
            server.stop(0);
        }
    }
}
