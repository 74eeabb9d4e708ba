/*
 * Serves fixed or custom HTTP responses on a free loopback port, so download code can be tested
 * without a network.
 */
package com.mitalin.ayat.al_kursi;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP server on this machine's loopback address for the tests; stops when closed. */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * A cached pool gives each exchange its own thread, so a handler left waiting does not block
     * other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    String serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every request on path with this status, content type and body. */
    String serve(String path, int status, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body would be sent chunked, since HttpServer treats a length of 0 that way.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
        // shutdownNow interrupts handler threads still running, such as one waiting on a latch.
        executor.shutdownNow();
    }
}
