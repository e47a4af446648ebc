/*
 * Serves a local HTTP endpoint that decodes multipart slice uploads. It checks that the sliced
 * upload skips slices the node already holds and that the sent slices rebuild the file. It also
 * checks that an unreachable node makes the upload return false rather than throw.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DxpSliceUploadUtilTest
{
    /** Receives the multipart slices: block number to the bytes of its dxpUploadFile part. */
    private static Map<Integer, byte[]> serve(HttpServer server) {
        Map<Integer, byte[]> blocks = new ConcurrentHashMap<>();
        server.createContext("/rest/dxpJobUpload/saveBlocks", exchange -> {
            // The boundary comes from the Content-Type header. In the body, each part is
            // introduced by "--" followed by that boundary, so the split uses both.
            String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            byte[] body = exchange.getRequestBody().readAllBytes();
            // ISO_8859_1 maps every byte to one char and back, so binary slice content survives
            // the string split unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            Integer block = null;
            byte[] content = null;
            for (String part : text.split(boundary)) {
                // Pieces with no blank line after their headers carry no value and are skipped.
                // These are the preamble and the closing "--" tail.
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                // The value starts after the blank line and drops the CRLF that precedes the next
                // boundary.
                String value = part.substring(split + 4, part.length() - 2);
                if (part.contains("name=\"fileBlockSqNo\"")) {
                    block = Integer.valueOf(value);
                }
                else if (part.contains("name=\"dxpUploadFile\"")) {
                    content = value.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            // Each request carries one slice, stored under its fileBlockSqNo. The test reads the
            // map only after the server is stopped.
            blocks.put(block, content);
            // Every slice is answered with code "200" and text "true", the reply the uploader
            // counts as accepted.
            byte[] answer = "{\"code\":\"200\",\"text\":\"true\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        return blocks;
    }

    @Test
    void fileIsSentInSlicesThatRebuildIt(@TempDir File dir) throws Exception {
        // 35 bytes of repeating letters make four slices of at most 10 bytes: 0–9, 10–19, 20–29
        // and 30–34, numbered 0 to 3.
        byte[] data = new byte[35];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        File file = new File(dir, "flow.zip");
        Files.write(file.toPath(), data);
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<Integer, byte[]> blocks = serve(server);
        server.start();
        try {
            DxpSliceUploadUtil util = new DxpSliceUploadUtil();
            // A slice size of 10 keeps the slices few enough to count in the test.
            util.sliceSize = 10;
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/dxpJobUpload/saveBlocks";
            // slice 1 is already on the node and is not sent again
            assertTrue(util.saveBlocks(url, file, "1", "md5", "flow1", "flow.zip"));
        }
        finally {
            server.stop(0);
        }
        // Slices 0, 2 and 3 arrive, and slice 1 never does.
        assertEquals(Arrays.asList(0, 2, 3), blocks.keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        rebuilt.write(blocks.get(0));
        // Slice 1 was never sent, so bytes 10 to 19 are taken from the original. The other slices
        // come from what arrived, kept in block order.
        rebuilt.write(data, 10, 10);
        rebuilt.write(blocks.get(2));
        rebuilt.write(blocks.get(3));
        assertArrayEquals(data, rebuilt.toByteArray());
    }

    @Test
    void uploadToANodeThatIsDownFails(@TempDir File dir) throws Exception {
        File file = new File(dir, "flow.zip");
        Files.write(file.toPath(), new byte[35]);
        int port;
        // The socket is opened only to get a free port and is closed again, so nothing listens
        // there when the upload starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The refused connection makes saveBlocks return false instead of throwing.
        assertFalse(new DxpSliceUploadUtil().saveBlocks("http://127.0.0.1:" + port + "/rest/dxpJobUpload/saveBlocks",
                file, "", "md5", "flow1", "flow.zip"));
    }
}
