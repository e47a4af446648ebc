/*
 * Starts the push-log WebSocket endpoint on a random port and opens one client session with uid
 * s1f1. It broadcasts two messages and checks that only the one addressed to s1f1 reaches that
 * session.
 */
package com.quaralia.dxp.websocket;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Only PushLogConfig and the auto-configured web server are loaded, not the whole program.
 */
@SpringBootTest(classes = {PushLogConfig.class, DxpPushKettleLogTest.Web.class },
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DxpPushKettleLogTest
{
    /** The embedded web server alone, with the endpoint registered as the program registers it. */
    @EnableAutoConfiguration
    static class Web
    {
    }

    @LocalServerPort
    private int port;

    // A broadcast message names its target session in toUserGuid and carries its text in content.
    private static Map<String, Object> message(String to, String content) {
        Map<String, Object> map = new HashMap<>();
        map.put("toUserGuid", to);
        map.put("content", content);
        return map;
    }

    @Test
    void logLinesReachOnlyTheSessionTheyAreFor() throws Exception {
        // The OkHttp listener runs on its own thread, so frames reach the test through a blocking
        // queue.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Released once the handshake has finished.
        CountDownLatch open = new CountDownLatch(1);
        // The uid s1f1 goes both in the query string and as a header.
        Request request = new Request.Builder()
                .url("ws://127.0.0.1:" + port + "/websocket/pushlog?X-Atmosphere-Transport=websocket&uid=s1f1")
                .header("uid", "s1f1").build();
        WebSocket socket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open.countDown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        });
        try {
            assertTrue(open.await(10, TimeUnit.SECONDS));
            // Waits half a second after the handshake before the first broadcast.
            Thread.sleep(500);
            // Sent first, so if it were delivered it would be the first content frame read below.
            DxpPushKettleLog.BroadMsg(message("other", "not for s1"));
            DxpPushKettleLog.BroadMsg(message("s1f1", "processEnd"));
            String text = null;
            // Polls for up to 10 seconds, skipping frames without "content", and stops at the
            // first frame that has it.
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                String next = received.poll(500, TimeUnit.MILLISECONDS);
                if (next != null && next.contains("content")) {
                    text = next;
                    break;
                }
            }
            assertNotNull(text);
            // The frame must be the s1f1 message and must not contain the other one.
            assertTrue(text.contains("processEnd") && !text.contains("not for s1"), text);
        }
        finally {
            // Close code 1000 is a normal WebSocket closure.
            socket.close(1000, null);
        }
    }
}
