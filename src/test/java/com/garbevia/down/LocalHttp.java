/*
 * Serves fixed byte bodies over HTTP on the loopback address for tests. A test fills bodies, and
 * optionally types, by request path, asks url() for the address of a path, and closes the server
 * when done. The single handler counts each request on requested and answers 404 for unknown
 * paths. Otherwise it sends the body, pausing halfway while a hold latch is set, which lets a test
 * keep a download unfinished.
 */
package com.garbevia.down;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A loopback HTTP server for tests: serves the bodies put into it by path, 404 for others. */
final class LocalHttp implements AutoCloseable {
    /**
     * Keyed by the request path alone, so a query string never affects which body is served.
     */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();
    /** When set, a body is sent in two halves, the second only after the latch opens. */
    volatile CountDownLatch hold;
    final CountDownLatch requested = new CountDownLatch(1);
    private final HttpServer server;

    LocalHttp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        this(0);
    }

    LocalHttp(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    types.getOrDefault(exchange.getRequestURI().getPath(), "audio/mpeg"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // hold is read once, so the split and the wait use the same latch even if a test
                // changes the field mid-response. A 20000-byte body goes out as 10000 and then
                // 10000 bytes, and a 301-byte body as 150 and then 151.
                CountDownLatch latch = hold;
                int half = latch == null ? body.length : body.length / 2;
                out.write(body, 0, half);
                out.flush();
                if (latch != null) {
                    // The wait is capped at 30 seconds, after which the rest of the body is sent
                    // anyway.
                    latch.await(30, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releasing the latch lets a handler that is parked mid-body finish before the server
        // stops.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }
}
