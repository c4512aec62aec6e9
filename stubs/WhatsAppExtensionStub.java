/*
 * Stand-in for the program's WhatsApp browser extension together with WhatsApp Web (neither can run
 * here). It plays the extension's side of the program's local bridge (127.0.0.1:37481, paths
 * /v1/whatsapp/*): it pairs, polls for commands and messages (reporting WhatsApp Web as logged
 * in), fetches each message's attachment, appends every message it is handed (phone, text or
 * caption, attachment name and size) to the outbox file, and answers "sent", or "failed" with the
 * reason when it cannot fetch the attachment. It sends nothing anywhere. Stop it with Ctrl+C.
 * Run: java stubs/WhatsAppExtensionStub.java <outbox-file> [bridge-url]
 *      (default bridge-url http://127.0.0.1:37481)
 */
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WhatsAppExtensionStub {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;
    private static String token;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/WhatsAppExtensionStub.java <outbox-file> [bridge-url]");
            System.exit(2);
        }
        Path outbox = Path.of(args[0]);
        base = args.length > 1 ? args[1] : "http://127.0.0.1:37481";
        System.out.println("WhatsApp extension stand-in: bridge " + base + ", outbox " + outbox.toAbsolutePath());
        while (true) {
            try {
                if (token == null) {
                    HttpResponse<String> pair = post("/v1/whatsapp/pair", "");
                    token = pair.statusCode() == 200 ? (String) parse(pair.body()).get("token") : null;
                    if (token == null) {
                        Thread.sleep(2000);
                        continue;
                    }
                    System.out.println("paired");
                }
                HttpResponse<String> poll = post("/v1/whatsapp/poll", "loggedIn=1&state=ready");
                if (poll.statusCode() == 401) {
                    token = null;
                    continue;
                }
                Map<String, Object> answer = parse(poll.body());
                Object command = answer.get("command");
                if ("send".equals(command)) {
                    handle(outbox, asMap(answer.get("job")));
                    continue;
                }
                if ("open".equals(command) || "close_tab".equals(command)) {
                    System.out.println("command: " + command);
                }
                Thread.sleep(1000);
            } catch (IOException ex) {
                // The program (and its bridge) is not running yet.
                token = null;
                Thread.sleep(2000);
            }
        }
    }

    private static void handle(Path outbox, Map<String, Object> job) throws Exception {
        String jobId = String.valueOf(job.get("jobId"));
        Map<String, Object> media = asMap(job.get("media"));
        String attachment = "";
        if (!media.isEmpty()) {
            String name = String.valueOf(media.get("fileName"));
            String failure;
            try {
                HttpResponse<byte[]> file = HTTP.send(HttpRequest.newBuilder(URI.create(base + media.get("url")))
                        .header("X-Alwakeel-Token", token).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                failure = file.statusCode() == 200 ? null : "FETCH_FAILED: HTTP " + file.statusCode();
                attachment = name + " (" + file.body().length + " bytes)";
            } catch (IOException ex) {
                failure = "FETCH_FAILED: " + ex.getMessage();
            }
            if (failure != null) {
                System.out.println(jobId + " failed: " + failure);
                post("/v1/whatsapp/result", "jobId=" + enc(jobId) + "&status=failed&detail=" + enc("تعذر تنزيل المرفق " + failure));
                return;
            }
        }
        String entry = "--- " + LocalDateTime.now().withNano(0) + "\n"
                + "phone: " + job.get("phone") + "\n"
                + (media.isEmpty() ? "text: " : "caption: ") + job.get("text") + "\n"
                + (media.isEmpty() ? "" : "attachment: " + attachment + "\n");
        Files.writeString(outbox, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println(jobId + " sent to " + job.get("phone"));
        post("/v1/whatsapp/result", "jobId=" + enc(jobId) + "&status=sent&detail=");
    }

    private static HttpResponse<String> post(String path, String form) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        if (token != null) {
            request.header("X-Alwakeel-Token", token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    // A small JSON reader, enough for the bridge's answers.
    private static String src;
    private static int pos;

    private static Map<String, Object> parse(String json) {
        src = json;
        pos = 0;
        return asMap(value());
    }

    private static Object value() {
        skip();
        char c = src.charAt(pos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skip();
            while (src.charAt(pos) != '}') {
                String key = (String) value();
                skip();
                pos++; // ':'
                map.put(key, value());
                skip();
                if (src.charAt(pos) == ',') {
                    pos++;
                    skip();
                }
            }
            pos++;
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            skip();
            while (src.charAt(pos) != ']') {
                list.add(value());
                skip();
                if (src.charAt(pos) == ',') {
                    pos++;
                }
                skip();
            }
            pos++;
            return list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            pos++;
            while ((c = src.charAt(pos++)) != '"') {
                if (c == '\\') {
                    c = src.charAt(pos++);
                    switch (c) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                            pos += 4;
                        }
                        default -> out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
        int start = pos;
        while (pos < src.length() && ",}] \n\r\t".indexOf(src.charAt(pos)) < 0) {
            pos++;
        }
        String word = src.substring(start, pos);
        return switch (word) {
            case "null" -> null;
            case "true" -> Boolean.TRUE;
            case "false" -> Boolean.FALSE;
            default -> Double.valueOf(word);
        };
    }

    private static void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }
}
