/*
 * Adapts an HttpExchange to the small response calls the status server makes.
 */
package com.quaralia.dxp;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The answer of RunMain's status server (/kettle): content type and status are kept until the
 * body is asked for, then the headers are sent (chunked body) and the exchange's body stream is
 * handed out.
 */
public class InnerServletResponse
{
    private final HttpExchange exchange;

    /**
     * Sent as 200 unless setStatus runs before getOutputStream.
     */
    private int status = 200;

    public InnerServletResponse(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public void setContentType(String contentType) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public OutputStream getOutputStream() throws IOException {
        // Content type and status must be set before this call; a second call throws IOException
        // because the headers have already been sent.
        exchange.sendResponseHeaders(status, 0);
        return exchange.getResponseBody();
    }
}
