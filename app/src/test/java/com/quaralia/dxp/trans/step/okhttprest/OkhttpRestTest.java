/*
 * Runs OkhttpRestMeta steps in small transformations built and fed by StepRunner against local
 * sockets. The first test starts a JDK HttpServer on a loopback port. Its /echo handler replies
 * with the method, query, X-Token header, content type and body, so each row's answer field shows
 * exactly what that row sent. The second test points the step at a port nothing listens on and
 * routes its error hop to a StringDeleteMeta step, to check that failed rows do not stop the rest.
 */
package com.quaralia.dxp.trans.step.okhttprest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;
import com.quaralia.dxp.trans.step.stringdelete.StringDeleteMeta;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepErrorMeta;

class OkhttpRestTest
{
    @Test
    void callsTheUrlOncePerRowAndAddsTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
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
            meta.setApplicationType("JSON");
            meta.setBodyField("body");
            meta.setFieldName("answer");
            // Header and parameter arrays pair by index: field token feeds header X-Token, and
            // field id feeds query parameter id.
            meta.setHeaderField(new String[] { "token" });
            meta.setHeaderName(new String[] { "X-Token" });
            meta.setParameterField(new String[] { "id" });
            meta.setParameterName(new String[] { "id" });
            RowMeta in = new RowMeta();
            in.addValueMeta(new ValueMetaString("id"));
            in.addValueMeta(new ValueMetaString("token"));
            in.addValueMeta(new ValueMetaString("body"));

            // Two rows give two requests. Row 1 sends id=1, token t1 and body {"a":1}, so its
            // answer reads POST id=1 t1 application/json; charset=utf-8 {"a":1}.
            StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "1", "t1", "{\"a\":1}" },
                    new Object[] { "2", "t2", "{}" });

            assertEquals("POST id=1 t1 application/json; charset=utf-8 {\"a\":1}", out.value(0, "answer"));
            assertEquals("POST id=2 t2 application/json; charset=utf-8 {}", out.value(1, "answer"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aFailedRequestGoesToTheErrorHopAndTheNextRowsGoOn() throws Exception {
        int closed;
        // The socket is bound only to obtain a free port and is closed by try-with-resources, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        OkhttpRestMeta meta = new OkhttpRestMeta();
        meta.setDefault();
        meta.setUrl("http://127.0.0.1:" + closed + "/");
        StringDeleteMeta pass = new StringDeleteMeta();
        pass.setDefault();
        TransMeta trans = StepRunner.transformation(meta, pass);
        // The error hop runs from the REST step, step 0, to the pass-through step, step 1, and
        // carries rows whose request fails.
        StepErrorMeta error = new StepErrorMeta(trans, trans.getStep(0), trans.getStep(1));
        error.setEnabled(true);
        trans.getStep(0).setStepErrorMeta(error);
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("id"));

        StepRunner out = StepRunner.run(trans, in, new Object[] { "1" }, new Object[] { "2" });

        // errors 0 means the failed requests went down the error hop instead of failing the run,
        // and both rows still arrive in order with their id.
        assertEquals(0, out.errors);
        assertEquals("1", out.value(0, "id"));
        assertEquals("2", out.value(1, "id"));
    }
}
