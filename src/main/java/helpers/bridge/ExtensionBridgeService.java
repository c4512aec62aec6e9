/*
 * Runs one process-wide HTTP server on the loopback address that serves handlers registered by
 * path, and offers helpers those handlers use to parse query strings, read bodies, check the
 * Origin header and write JSON replies. Paths registered before start() are held in the contexts
 * map and attached when the server is created. Paths registered later also go straight onto the
 * running server. close() stops the server and its thread pool but keeps the map, so a later
 * start() rebuilds the same routes.
 */
package helpers.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExtensionBridgeService {
    private static final ExtensionBridgeService INSTANCE = new ExtensionBridgeService();
    public static final String LOOPBACK_HOST = "127.0.0.1";
    public static final int BRIDGE_PORT = 37481;

    /**
     * Keeps registration order and outlives close(), so each new server gets every route.
     */
    private final Map<String, HttpHandler> contexts = new LinkedHashMap<>();
    /**
     * Null while stopped, and volatile so readers outside the lock see the latest value. It is set
     * only after the server has started, so a failed start leaves it null and start() can be tried
     * again.
     */
    private volatile HttpServer server;
    private volatile ExecutorService executor;

    private ExtensionBridgeService() {
    }

    public static ExtensionBridgeService getInstance() {
        return INSTANCE;
    }

    public synchronized void registerContext(String path, HttpHandler handler) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("مسار جسر الإضافة غير صالح.");
        }
        if (handler == null) {
            throw new IllegalArgumentException("معالج جسر الإضافة غير موجود.");
        }
        // Duplicates are rejected here, before a live server's createContext would reject them, so
        // the map and the server never disagree.
        if (contexts.containsKey(path)) {
            throw new IllegalStateException("مسار جسر الإضافة مسجل مسبقًا: " + path);
        }
        contexts.put(path, handler);
        HttpServer current = server;
        if (current != null) {
            current.createContext(path, handler);
        }
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(LOOPBACK_HOST, BRIDGE_PORT), 0);
            for (Map.Entry<String, HttpHandler> entry : contexts.entrySet()) {
                created.createContext(entry.getKey(), entry.getValue());
            }
            // Threads are made on demand and marked daemon, so an open bridge never keeps the JVM
            // from exiting.
            ExecutorService createdExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "alwakeel-extension-bridge-http");
                t.setDaemon(true);
                return t;
            });
            created.setExecutor(createdExecutor);
            created.start();
            executor = createdExecutor;
            server = created;
        } catch (IOException ex) {
            throw new IllegalStateException("تعذر تشغيل جسر الإضافة المحلي على المنفذ 37481.", ex);
        }
    }

    public synchronized void close() {
        HttpServer currentServer = server;
        server = null;
        if (currentServer != null) {
            // A delay of 0 stops at once without waiting for exchanges in progress.
            currentServer.stop(0);
        }
        ExecutorService currentExecutor = executor;
        executor = null;
        if (currentExecutor != null) {
            currentExecutor.shutdownNow();
        }
    }

    public Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isBlank()) {
            return map;
        }
        // Each pair is split at its first '=' only, and both halves are URL-decoded. For example,
        // "a=1&b&a=x%3Dy" yields {a="x=y", b=""}: a key without '=' gets an empty value, and a
        // repeated key keeps its first position but its last value. A malformed % escape makes
        // URLDecoder throw IllegalArgumentException.
        for (String item : rawQuery.split("&")) {
            String[] parts = item.split("=", 2);
            String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1
                    ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8)
                    : "";
            map.put(key, value);
        }
        return map;
    }

    public String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Pairing hands out the token, so it answers the browser extensions and clients that are not
     * browsers (no Origin header), but not a web page: browsers send Origin with every POST.
     */
    public boolean allowsPairing(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        return origin == null || origin.matches("(chrome|moz|safari-web)-extension://[^/]+");
    }

    public void sendJson(HttpExchange exchange, int statusCode, String body) throws IOException {
        // The declared length is the UTF-8 byte count, which differs from the character count for
        // non-ASCII text. Closing the body stream finishes the exchange.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
