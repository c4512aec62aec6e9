package helpers.noor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import main.Main;
import main.SqliteConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Fx;

/** The school-system bridge as the program starts it once the licence check allows opening. */
class NoorServiceTest {

    private static final String BASE = "http://127.0.0.1:37481/v1/noor/";
    private static final String DATE = "2026-03-02";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String RUN = "N" + System.currentTimeMillis() % 100000000L + "-";
    private static long safId;

    @BeforeAll
    static void startAndFill() throws Exception {
        Main.startLocalServices();
        safId = insert("INSERT INTO safs(saf_name, stage_id, saf_order) VALUES(?, ?, ?)", "الأول المتوسط", 2, 7);
        long faselId = insert("INSERT INTO fasels(saf_id, fasel_num) VALUES(?, ?)", safId, 3);
        long[] details = new long[3];
        for (int i = 0; i < 3; i++) {
            long studentId = insert("INSERT INTO students(student_code, student_name) VALUES(?, ?)", RUN + i, "طالب " + i);
            details[i] = insert("INSERT INTO student_details(student_id, saf_id, fasel_id, general_path) VALUES(?, ?, ?, ?)",
                    studentId, safId, faselId, "عام");
        }
        String attendance = "INSERT INTO attendance_records(student_detail_id, attendance_date, status, term_order, period_name) VALUES(?, ?, ?, 1, 'الأولى')";
        Fx.sql(attendance, details[0], DATE, "غياب بدون عذر");
        Fx.sql(attendance, details[1], DATE, "غياب بعذر");
        Fx.sql(attendance, details[2], DATE, "تأخر");
        Fx.sql(attendance, details[2], "2026-03-03", "غياب بدون عذر");
        String behavior = "INSERT INTO behavior_records(student_detail_id, violation_date, violation_type, violation_rule_id, "
                + "violation_degree, violation_number, repeat_count, deducted_points, term_order, period_name) "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, 1, 'الأولى')";
        Fx.sql(behavior, details[1], DATE, "التأخر الصباحي", 11, 1, 2, 1, 1);
        Fx.sql(behavior, details[2], DATE, "الهروب من الحصة", 23, 3, 1, 2, 5);
        Fx.sql(behavior, details[0], "2026-03-04", "النوم داخل الفصل", 12, 1, 3, 1, 1);
        Fx.sql("INSERT INTO school_terms(term_order, term_name, weeks_count, start_date) VALUES(1, ?, 15, '2026-08-23')", RUN + "term");
    }

    @AfterAll
    static void closeAndClean() throws Exception {
        new Main().stop();
        String details = "SELECT sd.id FROM student_details sd JOIN students st ON st.student_id = sd.student_id WHERE st.student_code LIKE ?";
        Fx.sql("DELETE FROM attendance_records WHERE student_detail_id IN (" + details + ")", RUN + "%");
        Fx.sql("DELETE FROM behavior_records WHERE student_detail_id IN (" + details + ")", RUN + "%");
        Fx.sql("DELETE FROM student_details WHERE id IN (" + details + ")", RUN + "%");
        Fx.sql("DELETE FROM students WHERE student_code LIKE ?", RUN + "%");
        Fx.sql("DELETE FROM fasels WHERE saf_id = ?", safId);
        Fx.sql("DELETE FROM safs WHERE saf_id = ?", safId);
        Fx.sql("DELETE FROM school_terms WHERE term_name = ?", RUN + "term");
    }

    @Test
    void pairGivesTheTokenKeptInItsFile() throws Exception {
        HttpResponse<String> response = send("POST", "pair", null, "");
        assertEquals(200, response.statusCode());
        JsonObject body = json(response);
        assertEquals("noor", body.get("integration").getAsString());
        String token = body.get("token").getAsString();
        assertEquals(43, token.length());
        Path file = Path.of(System.getProperty("user.home"), ".alwakeelplus", "noor-bridge.token");
        assertEquals(token, Files.readString(file).trim());
        // A restarted program reads the same file and so keeps the token the extension holds.
        assertEquals(token, Fx.invoke(NoorService.getInstance(), "loadOrCreateToken"));
    }

    @Test
    void attendanceReturnsTheDaysTwoAbsentStudents() throws Exception {
        JsonObject body = json(send("POST", "attendance", token(), request(DATE)));
        assertEquals(DATE, body.get("date").getAsString());
        assertEquals(2, body.get("count").getAsInt());
        JsonArray students = body.getAsJsonArray("students");
        assertEquals(List.of(RUN + "0", RUN + "1"), codes(students));
        JsonObject first = students.get(0).getAsJsonObject();
        assertEquals("غياب بدون عذر", first.get("absenceStatus").getAsString());
        assertEquals("الأول المتوسط", first.get("safName").getAsString());
        assertEquals(7, first.get("safOrder").getAsInt());
        assertEquals(3, first.get("faselNum").getAsInt());
        assertEquals("غياب بعذر", students.get(1).getAsJsonObject().get("absenceStatus").getAsString());
    }

    @Test
    void behaviorReturnsTheDaysViolationRows() throws Exception {
        JsonObject body = json(send("POST", "behavior", token(), request(DATE)));
        assertEquals(2, body.get("count").getAsInt());
        JsonArray records = body.getAsJsonArray("records");
        assertEquals(List.of(RUN + "1", RUN + "2"), codes(records));
        JsonObject second = records.get(1).getAsJsonObject();
        assertEquals("الهروب من الحصة", second.get("violationType").getAsString());
        assertEquals(23, second.get("violationRuleId").getAsInt());
        assertEquals(3, second.get("violationDegree").getAsInt());
        assertEquals(5, second.get("deductedPoints").getAsInt());
    }

    @Test
    void studentsReturnsTheStudentsWithTheirClassAndTheTerms() throws Exception {
        JsonObject body = json(send("GET", "students", token(), null));
        List<String> mine = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("students")) {
            JsonObject student = e.getAsJsonObject();
            if (student.get("studentCode").getAsString().startsWith(RUN)) {
                mine.add(student.get("studentCode").getAsString());
                assertEquals("انتظام", student.get("studentStatus").getAsString());
                assertEquals(safId, student.get("safId").getAsLong());
            }
        }
        assertEquals(List.of(RUN + "0", RUN + "1", RUN + "2"), mine);
        assertTrue(body.getAsJsonArray("terms").toString().contains("{\"termOrder\":1,\"termName\":\"" + RUN
                + "term\",\"weeksCount\":15,\"startDate\":\"2026-08-23\",\"endDate\":\"2026-12-05\"}"));
    }

    @Test
    void missingTokenBadDateAndWrongMethodAreRefused() throws Exception {
        assertEquals(401, send("POST", "attendance", null, request(DATE)).statusCode());
        assertEquals(401, send("GET", "students", "wrong-token-wrong-token-wrong-token", null).statusCode());
        HttpResponse<String> badDate = send("POST", "behavior", token(), request("2026-02-30"));
        assertEquals(400, badDate.statusCode());
        assertTrue(json(badDate).get("error").getAsString().contains("YYYY-MM-DD"));
        assertEquals(400, send("POST", "attendance", token(), "{\"date\":\"" + DATE + "\",\"studentCodes\":[1]}").statusCode());
        assertEquals(405, send("GET", "attendance", token(), null).statusCode());
        assertEquals(405, send("GET", "pair", null, null).statusCode());
    }

    @Test
    void pairAnswersABrowserExtensionButNotAWebPage() throws Exception {
        assertEquals(403, pair("noor", "https://example.com").statusCode());
        assertEquals(403, pair("whatsapp", "https://example.com").statusCode());
        assertEquals(token(), json(pair("noor", "chrome-extension://abcdefghijklmnopabcdefghijklmnop")).get("token").getAsString());
    }

    @Test
    void closingFreesThePortAndASecondStartBindsItAgain() throws Exception {
        String token = token();
        new Main().stop();
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new java.net.InetSocketAddress("127.0.0.1", 37481));
        }
        Main.startLocalServices();
        assertEquals(token, token());
        assertEquals(2, json(send("POST", "attendance", token, request(DATE))).get("count").getAsInt());
    }

    private static String token() throws Exception {
        return json(send("POST", "pair", null, "")).get("token").getAsString();
    }

    private static String request(String date) {
        return "{\"date\":\"" + date + "\",\"studentCodes\":[\"" + RUN + "0\",\" " + RUN + "1 \",\"" + RUN + "2\",\"" + RUN + "1\"]}";
    }

    private static HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            builder.header("X-Alwakeel-Token", token);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> pair(String integration, String origin) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:37481/v1/" + integration + "/pair"))
                .header("Origin", origin).POST(HttpRequest.BodyPublishers.noBody()).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static List<String> codes(JsonArray rows) {
        List<String> codes = new ArrayList<>();
        for (JsonElement e : rows) {
            codes.add(e.getAsJsonObject().get("studentCode").getAsString());
        }
        return codes;
    }

    private static long insert(String sql, Object... params) throws Exception {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT last_insert_rowid()")) {
                return rs.getLong(1);
            }
        }
    }
}
