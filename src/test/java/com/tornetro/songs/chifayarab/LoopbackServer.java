/*
 * Serves byte bodies over HTTP on the loopback interface and counts the requests made for each
 * path. put registers a body and its content type under a path, url builds the address a client
 * should fetch, and the single handler on "/" answers every request: 200 with the body (headers
 * only for HEAD), or 404 with no body for a path never put. The maps are concurrent because the
 * handler runs on the server's own thread while the test thread puts bodies and reads counts.
 */
package com.tornetro.songs.chifayarab;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on loopback for the tests: it serves the bodies put into it by path with their
 * content type, and answers 404 for any other path.
 */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Counted before the body lookup, so requests answered 404 are counted too; the key is the URI
     * path without any query.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from getAddress; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // HEAD gets the same status and content type as GET but a length of -1, so no body
                // follows.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            // Ends the exchange on every branch, including the 404 and HEAD ones where no body
            // stream was opened and closed.
            exchange.close();
        });
        server.start();
    }

    LoopbackServer put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
