/*
 * Local HTTP server for tests: each serve call registers a handler for one path that counts its
 * requests and writes a fixed body. Given a split and a latch, the handler sends only the first
 * bytes and holds the rest until the test releases the latch. Passing port 0 binds a free port,
 * and url reports the port actually bound.
 */
package com.RalteVik;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 that serves fixed bodies; unknown paths get 404. */
final class TestHttpServer {
    private final HttpServer server;
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    TestHttpServer(int port) throws IOException {
        // A backlog of 0 lets the system choose the default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool gives each request its own thread, so a handler blocked on a gate does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, String contentType, byte[] body) {
        serve(path, contentType, body, body.length, null);
    }

    /** Sends the first split bytes, then waits for the gate before sending the rest. */
    void serve(String path, String contentType, byte[] body, int split, CountDownLatch gate) {
        // Resets the count for the path; HttpServer.createContext throws IllegalArgumentException
        // if that path is already registered.
        requests.put(path, new AtomicInteger());
        server.createContext(path, exchange -> {
            requests.get(path).incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared up front, so the client expects the whole body even
            // while the handler waits. For example, a 100-byte body with split 40 sends 40 bytes,
            // waits, then sends 60.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, split);
                out.flush();
                if (gate != null) {
                    gate.await();
                }
                out.write(body, split, body.length - split);
            } catch (InterruptedException e) {
                // If interrupted while waiting, the rest of the body is never written, and the
                // stream is still closed by the try block.
                Thread.currentThread().interrupt();
            }
        });
    }

    void stop() {
        server.stop(0);
    }
}
