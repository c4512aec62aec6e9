/*
 * Stand-in for the remote licence server (not the real one, which is not ours). It answers every
 * POST /register and /check with a refusal and a message; it never allows opening.
 * Run: java stubs/LicenseServerStub.java [port]   (default port 8765)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String body = "{\"status\":\"\",\"allowOpen\":false,\"exitApp\":false,\"openSignupPage\":false,"
                    + "\"isSignup\":0,\"messageType\":\"warning\",\"messageTitle\":\"رسالة تنبيه:\","
                    + "\"message\":\"خادم التراخيص التجريبي يرفض كل طلب: لا يوجد ترخيص لهذا الجهاز.\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("licence stand-in refusing every request on 127.0.0.1:" + port);
    }
}
