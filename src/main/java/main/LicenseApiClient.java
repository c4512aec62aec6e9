/*
 * Each of register and check packs its arguments into an insertion-ordered map and passes it to
 * post. post builds the request against baseUrl, sends it synchronously on a new HttpClient, and
 * maps the reply body with Gson onto the public fields of LicenseApiResponse. The reply body is
 * parsed whatever the HTTP status. Callers read the fields directly, and any field the reply omits
 * keeps its Java default (null, false or 0).
 */
package main;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the licence server over HTTP: a JSON POST to {base}/register or {base}/check, answered
 * by a JSON LicenseApiResponse. The base address is the system property "license.api.url", else
 * the environment variable LICENSE_API_URL, else this machine. Any failure is returned as a
 * refusal, never thrown.
 */
public final class LicenseApiClient {

    /**
     * Used when neither the property nor the variable is set; it has no trailing slash, so a path
     * such as "/check" appends directly.
     */
    private static final String DEFAULT_URL = "http://127.0.0.1:8765";
    /**
     * One Gson instance serves every call, both to write request bodies and to read replies.
     */
    private static final Gson GSON = new Gson();

    private LicenseApiClient() {
    }

    /**
     * Gson fills these fields by matching JSON keys to field names; a key the reply lacks leaves
     * the field at its default, so allowOpen and exitApp stay false.
     */
    public static class LicenseApiResponse {
        public String status;
        public String message;
        public String messageTitle;
        public String messageType;
        public boolean allowOpen;
        public boolean exitApp;
        public int isSignup;
        public boolean openSignupPage;
        public String schoolName;
        public String schoolCity;
    }

    public static LicenseApiResponse register(String schoolName, String schoolPhone, String schoolCity,
            String programCode, String deviceID, String appVersion) {
        // LinkedHashMap keeps the put order, so the JSON keys are written in that order.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("schoolName", schoolName);
        body.put("schoolPhone", schoolPhone);
        body.put("schoolCity", schoolCity);
        body.put("programCode", programCode);
        body.put("deviceID", deviceID);
        body.put("appVersion", appVersion);
        return post("/register", body);
    }

    public static LicenseApiResponse check(String schoolPhone, String programCode, String deviceID, String appVersion) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("schoolPhone", schoolPhone);
        body.put("programCode", programCode);
        body.put("deviceID", deviceID);
        body.put("appVersion", appVersion);
        return post("/check", body);
    }

    private static LicenseApiResponse post(String path, Map<String, String> body) {
        try {
            // A malformed base address makes URI.create throw, which the catch below turns into a
            // refusal; the whole request may take 20 seconds, the connect step 10.
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build()
                    .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Gson returns null for an empty body, which the next line maps to a refusal;
            // malformed JSON throws and is caught below.
            LicenseApiResponse parsed = GSON.fromJson(response.body(), LicenseApiResponse.class);
            return parsed != null ? parsed : refusal();
        } catch (Exception e) {
            // The caller gets only the refusal object; the cause appears on standard error alone.
            e.printStackTrace();
            return refusal();
        }
    }

    private static String baseUrl() {
        String url = System.getProperty("license.api.url");
        if (url == null || url.isBlank()) {
            url = System.getenv("LICENSE_API_URL");
        }
        if (url == null || url.isBlank()) {
            url = DEFAULT_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * A new object on each call, with status null and allowOpen and exitApp false.
     */
    private static LicenseApiResponse refusal() {
        LicenseApiResponse response = new LicenseApiResponse();
        response.messageTitle = "رسالة تنبيه:";
        response.message = "تعذر الاتصال بخادم التراخيص.";
        response.messageType = "warning";
        return response;
    }
}
