/*
 * HTTP test server bound to loopback on a free port. It serves byte arrays from the files map by
 * request path, with /poster.png preloaded from test resources. A single Range header is honored
 * and its start is recorded in rangeStarts. Bodies go out in 4096-byte chunks, and every chunk
 * after the first waits up to ten seconds for a permit on chunks, so a test that releases permits
 * sets the pace of the download.
 */
package com.facebook.m;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Serves files on 127.0.0.1 (404 else), with ranges, in 4 kB chunks: each after the first takes a permit. */
public class LocalServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Integer> rangeStarts = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits: only the first chunk of each response goes out until a test releases
     * permits.
     */
    public final Semaphore chunks = new Semaphore(0);
    private final HttpServer server;

    public LocalServer() throws IOException {
        files.put("/poster.png", getClass().getResourceAsStream("/poster.png").readAllBytes());
        // Port 0 lets the system pick a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests in parallel, so a new request is not held up behind a
        // response that is waiting for permits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = body.length - 1;
            if (range != null) {
                // Only the form bytes=from-[to] is parsed; the -1 limit keeps the empty trailing
                // field, so "bytes=100-" gives ["100", ""] and the end stays at the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) to = Integer.parseInt(bounds[1]);
                rangeStarts.add(from);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // The range is inclusive, so from 100 to 199 declares 100 bytes; a 206 status goes
            // with a Range request.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i <= to; i += 4096) {
                    // The tryAcquire result is ignored, so after ten seconds without a permit the
                    // chunk is sent anyway.
                    if (i > from) chunks.tryAcquire(10, TimeUnit.SECONDS);
                    out.write(body, i, Math.min(4096, to + 1 - i));
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // a pause or a cancel
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
