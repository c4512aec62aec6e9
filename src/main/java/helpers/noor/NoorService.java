/*
 * Serves a small local HTTP API, registered on the shared extension bridge, that hands out a
 * persisted random token and then answers token-protected requests for absence records, behavior
 * records, or the whole student roster with term dates, all as hand-built JSON. The single
 * instance is built eagerly; it loads or creates the token and then registers four handlers. Every
 * handler except pairing checks the HTTP method and then the token header before doing any work.
 * The attendance and behavior handlers run a hand-written JSON parser over the request body,
 * validate the date and the student codes, load the codes into a per-connection temporary table
 * and join against it in one query. Output is assembled in a StringBuilder through quote and
 * nullableLong. Bad input maps to 400 and every other failure to 500.
 */
package helpers.noor;

import com.sun.net.httpserver.HttpExchange;

import helpers.bridge.ExtensionBridgeService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.SqliteConnection;

public final class NoorService {

    /**
     * Eager singleton: the token file I/O and the handler registration run during class
     * initialization, so a failure in loadOrCreateToken surfaces as a class-initialization error
     * on the first use of getInstance.
     */
    private static final NoorService INSTANCE = new NoorService();
    private static final String TOKEN_FILE_NAME = "noor-bridge.token";
    private final ExtensionBridgeService bridge;
    /**
     * Shared secret that isAuthorized compares against the request header and that the pairing
     * endpoint returns; it is read once and stays fixed for the life of the instance, even if the
     * file changes on disk.
     */
    private final String authToken;

    private NoorService() {
        bridge = ExtensionBridgeService.getInstance();
        // The token is loaded before any context is registered, so no handler can run while
        // authToken is still null.
        authToken = loadOrCreateToken();
        bridge.registerContext("/v1/noor/pair", this::handlePair);
        bridge.registerContext("/v1/noor/attendance", this::handleAttendance);
        bridge.registerContext("/v1/noor/behavior", this::handleBehavior);
        bridge.registerContext("/v1/noor/students", this::handleStudents);
    }

    public static NoorService getInstance() {
        return INSTANCE;
    }

    /**
     * Only POST passes, and the bridge's allowsPairing decides whether this exchange may receive
     * the token; no token header is required here because this is how a client obtains one. The
     * token goes through quote so the reply is a valid JSON string.
     */
    private void handlePair(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            bridge.sendJson(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}");
            return;
        }
        if (!bridge.allowsPairing(exchange)) {
            bridge.sendJson(exchange, 403, "{\"ok\":false,\"error\":\"forbidden\"}");
            return;
        }
        bridge.sendJson(exchange, 200, "{\"ok\":true,\"integration\":\"noor\",\"token\":" + quote(authToken) + "}");
    }

    /**
     * Checks run in a fixed order: method (405), then token (401), then body parsing and
     * validation (400). An unauthenticated caller therefore never reaches the parser.
     * IllegalArgumentException from the parser or validators becomes 400 with its message;
     * anything else, including the IllegalStateException raised for database failures, becomes
     * 500.
     */
    private void handleAttendance(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            bridge.sendJson(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}");
            return;
        }
        if (!isAuthorized(exchange)) {
            bridge.sendJson(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
            return;
        }

        try {
            Map<String, Object> request = readJsonRequest(exchange);
            // The cast holds because readJsonRequest has already rejected any request whose date
            // is not a String.
            String json = buildAttendanceJson((String) request.get("date"), jsonStudentCodes(request));
            bridge.sendJson(exchange, 200, json);
        } catch (IllegalArgumentException ex) {
            bridge.sendJson(exchange, 400, "{\"ok\":false,\"error\":" + quote(safeErrorMessage(ex)) + "}");
        } catch (Exception ex) {
            bridge.sendJson(exchange, 500, "{\"ok\":false,\"error\":" + quote(safeErrorMessage(ex)) + "}");
        }
    }

    /**
     * Validation runs before a connection is opened, so malformed input fails as
     * IllegalArgumentException (400) without touching the database. The reply shape is
     * {"ok":true,"date":...,"students":[...],"count":n}, and count equals the number of objects
     * written.
     */
    private String buildAttendanceJson(String rawDate, List<String> rawStudentCodes) {
        String date = validateDate(rawDate, "الغياب");
        List<String> studentCodes = validateStudentCodes(rawStudentCodes);
        // The inner join with the temporary table keeps only requested students. The stored code
        // is cast to text and trimmed so that a code kept as a number, or with spaces, still
        // matches the trimmed text the validator produced. Rows with no class or section survive
        // the left joins and sort after the others, because their missing order falls back to 999.
        String sql = "SELECT ar.attendance_date, ar.status, st.student_id, st.student_code, st.student_name, "
                + "sd.id AS student_detail_id, sd.saf_id, sd.fasel_id, sd.general_path, "
                + "s.saf_name, s.saf_order, s.stage_id, f.fasel_num, g.stage_name "
                + "FROM attendance_records ar "
                + "JOIN student_details sd ON sd.id = ar.student_detail_id "
                + "JOIN students st ON st.student_id = sd.student_id "
                + "JOIN temp.noor_requested_student_codes requested ON requested.student_code = TRIM(CAST(st.student_code AS TEXT)) "
                + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                + "LEFT JOIN stages g ON g.stage_id = s.stage_id "
                + "WHERE ar.attendance_date = ? AND ar.status IN ('غياب بعذر', 'غياب بدون عذر') "
                + "ORDER BY COALESCE(s.saf_order, 999), COALESCE(f.fasel_num, 999), st.student_name";

        StringBuilder out = new StringBuilder(4096);
        out.append('{')
                .append("\"ok\":true,")
                .append("\"date\":").append(quote(date)).append(',')
                .append("\"students\":[");

        // count also acts as the comma guard: a separator is written before every object except
        // the first.
        int count = 0;
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة بيانات الوكيل بلس.");
            }
            // This must run on this same connection before the query, because an SQLite temporary
            // table is visible only to the connection that created it.
            prepareRequestedStudentCodes(conn, studentCodes);
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                // The date is bound and compared as text, so it must match the stored form
                // exactly; validateDate returns the trimmed input rather than a reformatted date.
                pstmt.setString(1, date);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        if (count > 0) {
                            out.append(',');
                        }
                        out.append('{')
                                .append("\"studentDetailId\":").append(rs.getLong("student_detail_id")).append(',')
                                .append("\"studentId\":").append(rs.getLong("student_id")).append(',')
                                .append("\"studentCode\":").append(quote(rs.getString("student_code"))).append(',')
                                .append("\"studentName\":").append(quote(rs.getString("student_name"))).append(',')
                                .append("\"attendanceDate\":").append(quote(rs.getString("attendance_date"))).append(',')
                                .append("\"absenceStatus\":").append(quote(rs.getString("status"))).append(',')
                                .append("\"safId\":").append(nullableLong(rs, "saf_id")).append(',')
                                .append("\"safName\":").append(quote(rs.getString("saf_name"))).append(',')
                                .append("\"safOrder\":").append(nullableLong(rs, "saf_order")).append(',')
                                .append("\"faselId\":").append(nullableLong(rs, "fasel_id")).append(',')
                                .append("\"faselNum\":").append(nullableLong(rs, "fasel_num")).append(',')
                                .append("\"stageId\":").append(nullableLong(rs, "stage_id")).append(',')
                                .append("\"stageName\":").append(quote(rs.getString("stage_name"))).append(',')
                                .append("\"generalPath\":").append(quote(rs.getString("general_path")))
                                .append('}');
                        count++;
                    }
                }
            }
        } catch (Exception ex) {
            // The null-connection IllegalStateException is rethrown unchanged so its message is
            // not wrapped twice. Every other failure, such as an SQLException, is wrapped with a
            // prefix plus the cause's message, and the handler maps either case to 500.
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException("تعذر قراءة بيانات الغياب من قاعدة بيانات الوكيل بلس: " + safeErrorMessage(ex), ex);
        }

        out.append("],\"count\":").append(count).append('}');
        return out.toString();
    }

    /**
     * Same method check, token check and error mapping as the attendance handler, applied to
     * behavior records.
     */
    private void handleBehavior(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            bridge.sendJson(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}");
            return;
        }
        if (!isAuthorized(exchange)) {
            bridge.sendJson(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
            return;
        }

        try {
            Map<String, Object> request = readJsonRequest(exchange);
            String json = buildBehaviorJson((String) request.get("date"), jsonStudentCodes(request));
            bridge.sendJson(exchange, 200, json);
        } catch (IllegalArgumentException ex) {
            bridge.sendJson(exchange, 400, "{\"ok\":false,\"error\":" + quote(safeErrorMessage(ex)) + "}");
        } catch (Exception ex) {
            bridge.sendJson(exchange, 500, "{\"ok\":false,\"error\":" + quote(safeErrorMessage(ex)) + "}");
        }
    }

    /**
     * Mirrors the attendance builder but reads every behavior record on the date, with no status
     * filter, so one student can appear several times. Ordering ends with the record id to keep
     * one student's records in a stable order. The array key here is "records".
     */
    private String buildBehaviorJson(String rawDate, List<String> rawStudentCodes) {
        String date = validateDate(rawDate, "المخالفة");
        List<String> studentCodes = validateStudentCodes(rawStudentCodes);
        String sql = "SELECT br.id AS behavior_record_id, br.violation_date, br.violation_type, "
                + "br.violation_rule_id, br.violation_degree, br.violation_number, br.repeat_count, br.deducted_points, "
                + "st.student_id, st.student_code, st.student_name, "
                + "sd.id AS student_detail_id, sd.saf_id, sd.fasel_id, sd.general_path, "
                + "s.saf_name, s.saf_order, s.stage_id, f.fasel_num, g.stage_name "
                + "FROM behavior_records br "
                + "JOIN student_details sd ON sd.id = br.student_detail_id "
                + "JOIN students st ON st.student_id = sd.student_id "
                + "JOIN temp.noor_requested_student_codes requested ON requested.student_code = TRIM(CAST(st.student_code AS TEXT)) "
                + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                + "LEFT JOIN stages g ON g.stage_id = s.stage_id "
                + "WHERE br.violation_date = ? "
                + "ORDER BY COALESCE(s.saf_order, 999), COALESCE(f.fasel_num, 999), st.student_name, br.id";

        StringBuilder out = new StringBuilder(4096);
        out.append('{')
                .append("\"ok\":true,")
                .append("\"date\":").append(quote(date)).append(',')
                .append("\"records\":[");

        int count = 0;
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة بيانات الوكيل بلس.");
            }
            prepareRequestedStudentCodes(conn, studentCodes);
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, date);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        if (count > 0) {
                            out.append(',');
                        }
                        out.append('{')
                                .append("\"behaviorRecordId\":").append(rs.getLong("behavior_record_id")).append(',')
                                .append("\"studentDetailId\":").append(rs.getLong("student_detail_id")).append(',')
                                .append("\"studentId\":").append(rs.getLong("student_id")).append(',')
                                .append("\"studentCode\":").append(quote(rs.getString("student_code"))).append(',')
                                .append("\"studentName\":").append(quote(rs.getString("student_name"))).append(',')
                                .append("\"violationDate\":").append(quote(rs.getString("violation_date"))).append(',')
                                .append("\"violationType\":").append(quote(rs.getString("violation_type"))).append(',')
                                .append("\"violationRuleId\":").append(nullableLong(rs, "violation_rule_id")).append(',')
                                .append("\"violationDegree\":").append(nullableLong(rs, "violation_degree")).append(',')
                                .append("\"violationNumber\":").append(nullableLong(rs, "violation_number")).append(',')
                                .append("\"repeatCount\":").append(nullableLong(rs, "repeat_count")).append(',')
                                .append("\"deductedPoints\":").append(nullableLong(rs, "deducted_points")).append(',')
                                .append("\"safId\":").append(nullableLong(rs, "saf_id")).append(',')
                                .append("\"safName\":").append(quote(rs.getString("saf_name"))).append(',')
                                .append("\"safOrder\":").append(nullableLong(rs, "saf_order")).append(',')
                                .append("\"faselId\":").append(nullableLong(rs, "fasel_id")).append(',')
                                .append("\"faselNum\":").append(nullableLong(rs, "fasel_num")).append(',')
                                .append("\"stageId\":").append(nullableLong(rs, "stage_id")).append(',')
                                .append("\"stageName\":").append(quote(rs.getString("stage_name"))).append(',')
                                .append("\"generalPath\":").append(quote(rs.getString("general_path")))
                                .append('}');
                        count++;
                    }
                }
            }
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException("تعذر قراءة بيانات السلوك من قاعدة بيانات الوكيل بلس: " + safeErrorMessage(ex), ex);
        }

        out.append("],\"count\":").append(count).append('}');
        return out.toString();
    }

    /**
     * Parses exactly one JSON object from the body. A single-element int array serves as the
     * cursor shared by all helpers, and each helper advances it past what it consumed. Only
     * "date", which must be a string, and "studentCodes", which must be an array of strings, are
     * kept; other keys' values are skipped, and a repeated key overwrites the earlier value. For
     * {"date":"x","studentCodes":["A1"],"n":[1,{}]} the map holds date "x" and a one-element list.
     */
    private Map<String, Object> readJsonRequest(HttpExchange exchange) throws IOException {
        String body = bridge.readAll(exchange.getRequestBody());
        if (body == null || body.isBlank()) {
            throw new IllegalArgumentException("لم تصل بيانات الطلب إلى برنامج الوكيل بلس.");
        }
        int[] index = {0};
        Map<String, Object> request = new LinkedHashMap<>();
        skipJsonWhitespace(body, index);
        expectJson(body, index, '{');
        skipJsonWhitespace(body, index);
        // An empty object "{}" skips the loop and then fails the completeness check below rather
        // than the syntax check.
        if (!peekJson(body, index, '}')) {
            while (true) {
                String key = parseJsonString(body, index);
                skipJsonWhitespace(body, index);
                expectJson(body, index, ':');
                skipJsonWhitespace(body, index);
                if ("date".equals(key)) {
                    // A date given as a number or null fails here as a syntax error, because
                    // parseJsonString requires an opening quote.
                    request.put("date", parseJsonString(body, index));
                } else if ("studentCodes".equals(key)) {
                    request.put("studentCodes", parseJsonStringArray(body, index));
                } else {
                    skipJsonValue(body, index);
                }
                skipJsonWhitespace(body, index);
                // After a comma the loop requires another key, so a trailing comma such as
                // {"date":"x",} fails inside parseJsonString.
                if (peekJson(body, index, ',')) {
                    index[0]++;
                    skipJsonWhitespace(body, index);
                    continue;
                }
                break;
            }
        }
        expectJson(body, index, '}');
        skipJsonWhitespace(body, index);
        // Anything after the closing brace other than whitespace, such as a second object, makes
        // the whole body invalid.
        if (index[0] != body.length()) {
            failJson();
        }
        if (!(request.get("date") instanceof String) || !(request.get("studentCodes") instanceof List<?>)) {
            throw new IllegalArgumentException("صيغة طلب نور JSON غير مكتملة.");
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    private List<String> jsonStudentCodes(Map<String, Object> request) {
        // The method tolerates a null map. The unchecked cast relies on parseJsonStringArray
        // building lists of strings only.
        Object value = request == null ? null : request.get("studentCodes");
        if (!(value instanceof List<?>)) {
            throw new IllegalArgumentException("صيغة studentCodes في طلب نور غير صالحة.");
        }
        return (List<String>) value;
    }

    /**
     * Each code is trimmed, codes that are empty or longer than 128 characters are dropped, and
     * duplicates are removed while first-seen order is kept through the LinkedHashSet. For [" A1
     * ", "A1", "", "B2"] the result is ["A1", "B2"]. The 5000 limit applies after de-duplication,
     * so 6000 copies of one code pass. A list whose entries are all dropped fails with a message
     * distinct from the one for an empty list.
     */
    private List<String> validateStudentCodes(List<String> rawStudentCodes) {
        if (rawStudentCodes == null || rawStudentCodes.isEmpty()) {
            throw new IllegalArgumentException("لم تصل أرقام طلاب نور إلى برنامج الوكيل بلس.");
        }
        Set<String> unique = new LinkedHashSet<>();
        for (String value : rawStudentCodes) {
            String code = normalizeStudentCode(value);
            if (!code.isEmpty()) {
                unique.add(code);
            }
        }
        if (unique.isEmpty()) {
            throw new IllegalArgumentException("لا توجد أرقام سجلات صالحة لطلاب نور.");
        }
        if (unique.size() > 5000) {
            throw new IllegalArgumentException("عدد أرقام الطلاب المرسلة أكبر من الحد المسموح.");
        }
        return new ArrayList<>(unique);
    }

    /**
     * Accepts [] or a comma-separated list of strings; any non-string element, such as a number or
     * null, fails in parseJsonString. The caller must already have skipped whitespace before '['.
     */
    private List<String> parseJsonStringArray(String json, int[] index) {
        expectJson(json, index, '[');
        List<String> values = new ArrayList<>();
        skipJsonWhitespace(json, index);
        if (peekJson(json, index, ']')) {
            index[0]++;
            return values;
        }
        while (true) {
            values.add(parseJsonString(json, index));
            skipJsonWhitespace(json, index);
            if (peekJson(json, index, ',')) {
                index[0]++;
                skipJsonWhitespace(json, index);
                continue;
            }
            break;
        }
        expectJson(json, index, ']');
        return values;
    }

    private String parseJsonString(String json, int[] index) {
        expectJson(json, index, '"');
        StringBuilder out = new StringBuilder();
        while (index[0] < json.length()) {
            char c = json.charAt(index[0]++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                if (c < 0x20) {
                    failJson();
                }
                out.append(c);
                continue;
            }
            if (index[0] >= json.length()) {
                failJson();
            }
            char esc = json.charAt(index[0]++);
            switch (esc) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // This bound check ensures all four hex digits exist before the loop reads
                    // them, so charAt never runs past the end.
                    if (index[0] + 4 > json.length()) {
                        failJson();
                    }
                    int unicode = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(json.charAt(index[0]++), 16);
                        if (digit < 0) {
                            failJson();
                        }
                        unicode = (unicode << 4) | digit;
                    }
                    out.append((char) unicode);
                    break;
                default:
                    failJson();
            }
        }
        // Reached only when the input ends before a closing quote. The return exists because the
        // compiler cannot see that failJson always throws.
        failJson();
        return "";
    }

    /**
     * Advances the cursor past one value of any shape without keeping it. It recurses into nested
     * objects and arrays, so their inner commas and brackets do not end the enclosing key. Strings
     * go through parseJsonString so that escaped quotes inside them are handled.
     */
    private void skipJsonValue(String json, int[] index) {
        skipJsonWhitespace(json, index);
        if (index[0] >= json.length()) {
            failJson();
        }
        char c = json.charAt(index[0]);
        if (c == '"') {
            parseJsonString(json, index);
            return;
        }
        if (c == '{') {
            index[0]++;
            skipJsonWhitespace(json, index);
            if (peekJson(json, index, '}')) {
                index[0]++;
                return;
            }
            while (true) {
                parseJsonString(json, index);
                skipJsonWhitespace(json, index);
                expectJson(json, index, ':');
                skipJsonValue(json, index);
                skipJsonWhitespace(json, index);
                if (peekJson(json, index, ',')) {
                    index[0]++;
                    skipJsonWhitespace(json, index);
                    continue;
                }
                break;
            }
            expectJson(json, index, '}');
            return;
        }
        if (c == '[') {
            index[0]++;
            skipJsonWhitespace(json, index);
            if (peekJson(json, index, ']')) {
                index[0]++;
                return;
            }
            while (true) {
                skipJsonValue(json, index);
                skipJsonWhitespace(json, index);
                if (peekJson(json, index, ',')) {
                    index[0]++;
                    skipJsonWhitespace(json, index);
                    continue;
                }
                break;
            }
            expectJson(json, index, ']');
            return;
        }
        // Any other value, such as a number, true, false or null, is consumed as a run of
        // characters up to the next comma, closing bracket or whitespace. Only the run's length is
        // checked: an empty run, as in "k": , fails.
        int start = index[0];
        while (index[0] < json.length()) {
            c = json.charAt(index[0]);
            if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c)) {
                break;
            }
            index[0]++;
        }
        if (start == index[0]) {
            failJson();
        }
    }

    private void skipJsonWhitespace(String json, int[] index) {
        while (index[0] < json.length() && Character.isWhitespace(json.charAt(index[0]))) {
            index[0]++;
        }
    }

    /**
     * Returns false at end of input, so callers can look ahead without their own bounds checks.
     */
    private boolean peekJson(String json, int[] index, char expected) {
        return index[0] < json.length() && json.charAt(index[0]) == expected;
    }

    /**
     * Consumes exactly one expected character, or throws the invalid-JSON IllegalArgumentException
     * that the handlers turn into 400.
     */
    private void expectJson(String json, int[] index, char expected) {
        if (!peekJson(json, index, expected)) {
            failJson();
        }
        index[0]++;
    }

    private void failJson() {
        throw new IllegalArgumentException("صيغة طلب نور JSON غير صالحة.");
    }

    /**
     * Returns an empty string to mark rejection when the value is null, blank, or longer than 128
     * characters after trimming; validateStudentCodes drops those entries.
     */
    private String normalizeStudentCode(String value) {
        if (value == null) {
            return "";
        }
        String code = value.trim();
        if (code.isEmpty() || code.length() > 128) {
            return "";
        }
        return code;
    }

    /**
     * Dropping the table first ensures it holds only this request's codes, even if the connection
     * already had one from an earlier call. The primary key plus INSERT OR IGNORE makes repeated
     * codes harmless, and all inserts are sent as one batch.
     */
    private void prepareRequestedStudentCodes(Connection conn, List<String> studentCodes) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS temp.noor_requested_student_codes");
            stmt.execute("CREATE TEMP TABLE noor_requested_student_codes (student_code TEXT PRIMARY KEY)");
        }
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT OR IGNORE INTO temp.noor_requested_student_codes(student_code) VALUES (?)")) {
            for (String code : studentCodes) {
                pstmt.setString(1, code);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        }
    }

    /**
     * GET only, with no body to read, so authorization is the only precondition. Every failure
     * returns 500 because this path has no caller input to reject.
     */
    private void handleStudents(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            bridge.sendJson(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}");
            return;
        }
        if (!isAuthorized(exchange)) {
            bridge.sendJson(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
            return;
        }
        try {
            String json = buildStudentsJson();
            bridge.sendJson(exchange, 200, json);
        } catch (Exception ex) {
            bridge.sendJson(exchange, 500, "{\"ok\":false,\"error\":" + quote(safeErrorMessage(ex)) + "}");
        }
    }

    /**
     * Runs two queries on one connection to produce
     * {"ok":true,"students":[...],"count":n,"terms":[...]}. A student row is listed only when it
     * has both a class id and a section id, and the ordering matches the other builders.
     */
    private String buildStudentsJson() {
        String studentsSql = "SELECT st.student_id, st.student_code, st.student_name, "
                + "sd.id AS student_detail_id, sd.status AS student_status, sd.saf_id, sd.fasel_id, sd.general_path, "
                + "s.saf_name, s.saf_order, s.stage_id, f.fasel_num, g.stage_name "
                + "FROM student_details sd "
                + "JOIN students st ON st.student_id = sd.student_id "
                + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                + "LEFT JOIN stages g ON g.stage_id = s.stage_id "
                + "WHERE sd.saf_id IS NOT NULL AND sd.fasel_id IS NOT NULL "
                + "ORDER BY COALESCE(s.saf_order, 999), COALESCE(f.fasel_num, 999), st.student_name";

        // Limits terms to orders 1 and 2 that have a start date, earliest start first.
        String termsSql = "SELECT term_order, term_name, weeks_count, start_date "
                + "FROM school_terms "
                + "WHERE term_order IN (1, 2) AND start_date IS NOT NULL "
                + "ORDER BY start_date, term_order";

        StringBuilder out = new StringBuilder(32 * 1024);
        out.append('{').append("\"ok\":true,\"students\":[");

        int count = 0;
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة بيانات الوكيل بلس.");
            }
            try (PreparedStatement pstmt = conn.prepareStatement(studentsSql);
                 ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    if (count > 0) {
                        out.append(',');
                    }
                    out.append('{')
                            .append("\"studentDetailId\":").append(rs.getLong("student_detail_id")).append(',')
                            .append("\"studentId\":").append(rs.getLong("student_id")).append(',')
                            .append("\"studentCode\":").append(quote(rs.getString("student_code"))).append(',')
                            .append("\"studentName\":").append(quote(rs.getString("student_name"))).append(',')
                            .append("\"studentStatus\":").append(quote(rs.getString("student_status"))).append(',')
                            .append("\"safId\":").append(nullableLong(rs, "saf_id")).append(',')
                            .append("\"safName\":").append(quote(rs.getString("saf_name"))).append(',')
                            .append("\"safOrder\":").append(nullableLong(rs, "saf_order")).append(',')
                            .append("\"faselId\":").append(nullableLong(rs, "fasel_id")).append(',')
                            .append("\"faselNum\":").append(nullableLong(rs, "fasel_num")).append(',')
                            .append("\"stageId\":").append(nullableLong(rs, "stage_id")).append(',')
                            .append("\"stageName\":").append(quote(rs.getString("stage_name"))).append(',')
                            .append("\"generalPath\":").append(quote(rs.getString("general_path")))
                            .append('}');
                    count++;
                }
            }

            // Closes the students array and writes its count before opening the terms array, which
            // the final append closes.
            out.append("],\"count\":").append(count).append(",\"terms\":[");

            int termCount = 0;
            try (PreparedStatement pstmt = conn.prepareStatement(termsSql);
                 ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int termOrder = rs.getInt("term_order");
                    // Repeats the SQL filter in Java. A row is also skipped when its start date is
                    // blank or not in ISO form, so one bad row is dropped silently instead of
                    // failing the whole response.
                    if (termOrder != 1 && termOrder != 2) {
                        continue;
                    }
                    String startText = rs.getString("start_date");
                    if (startText == null || startText.isBlank()) {
                        continue;
                    }
                    LocalDate startDate;
                    try {
                        startDate = LocalDate.parse(startText.trim());
                    } catch (DateTimeParseException ex) {
                        continue;
                    }
                    // getInt returns 0 for NULL, so wasNull tells a missing count apart from a
                    // stored 0; both cases, and negative counts, become 1.
                    int weeksCount = rs.getInt("weeks_count");
                    if (rs.wasNull() || weeksCount < 1) {
                        weeksCount = 1;
                    }
                    // The end date is the last day of the last week: start plus weeks*7-1 days.
                    // For example, 12 weeks adds 83 days, an 84-day span counting the start day,
                    // and 1 week adds 6 days. The long arithmetic keeps a large weeks count from
                    // overflowing int.
                    LocalDate endDate = startDate.plusDays((long) weeksCount * 7L - 1L);
                    if (termCount > 0) {
                        out.append(',');
                    }
                    out.append('{')
                            .append("\"termOrder\":").append(termOrder).append(',')
                            .append("\"termName\":").append(quote(rs.getString("term_name"))).append(',')
                            .append("\"weeksCount\":").append(weeksCount).append(',')
                            .append("\"startDate\":").append(quote(startDate.toString())).append(',')
                            .append("\"endDate\":").append(quote(endDate.toString()))
                            .append('}');
                    termCount++;
                }
            }
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException("تعذر قراءة بيانات الطلاب والفصول من قاعدة بيانات الوكيل بلس: " + safeErrorMessage(ex), ex);
        }

        out.append("]}");
        return out.toString();
    }

    /**
     * A missing or blank header is refused without any comparison. Otherwise the header is
     * trimmed, and both sides are compared as UTF-8 bytes with MessageDigest.isEqual. That method
     * returns false on a length mismatch, and its running time does not depend on where the bytes
     * first differ.
     */
    private boolean isAuthorized(HttpExchange exchange) {
        if (exchange == null) {
            return false;
        }
        String header = exchange.getRequestHeaders().getFirst("X-Alwakeel-Token");
        if (header == null || header.isBlank()) {
            return false;
        }
        return MessageDigest.isEqual(authToken.getBytes(StandardCharsets.UTF_8), header.trim().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reuses the trimmed file content when it has at least 32 characters, so the token survives
     * restarts. Otherwise it draws 32 random bytes and writes them as unpadded base64url, which is
     * 43 characters; that exceeds the reuse threshold, so the next start reads the same token
     * back. A shorter file is overwritten. An IOException becomes an IllegalStateException, which
     * aborts construction.
     */
    private String loadOrCreateToken() {
        Path folder = getAppDataFolder();
        Path tokenPath = folder.resolve(TOKEN_FILE_NAME);
        try {
            Files.createDirectories(folder);
            if (Files.isRegularFile(tokenPath)) {
                String existing = Files.readString(tokenPath, StandardCharsets.UTF_8).trim();
                if (existing.length() >= 32) {
                    return existing;
                }
            }

            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            Files.writeString(tokenPath, token, StandardCharsets.UTF_8);
            return token;
        } catch (IOException ex) {
            throw new IllegalStateException("تعذر إنشاء مفتاح اتصال إضافة نور.", ex);
        }
    }

    /**
     * Uses the APPDATA environment variable when it is set and non-blank; otherwise it uses a
     * hidden folder under user.home.
     */
    private Path getAppDataFolder() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Paths.get(appData, "AlwakeelPlus");
        }
        return Paths.get(System.getProperty("user.home"), ".alwakeelplus");
    }

    /**
     * Accepts only what LocalDate.parse accepts, which is ISO yyyy-MM-dd with a real calendar day,
     * so day 30 of February fails. It returns the trimmed text, and that text is what gets bound
     * to the query. The label is inserted into the Arabic error message.
     */
    private String validateDate(String rawDate, String label) {
        String date = rawDate == null ? "" : rawDate.trim();
        if (date.isBlank()) {
            throw new IllegalArgumentException("تاريخ " + label + " غير موجود.");
        }
        try {
            LocalDate.parse(date);
            return date;
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException("صيغة تاريخ " + label + " غير صحيحة. استخدم YYYY-MM-DD.");
        }
    }

    /**
     * getLong yields 0 for SQL NULL, so wasNull is checked right after the read to emit the JSON
     * literal null; this keeps 0 and missing distinct.
     */
    private String nullableLong(ResultSet rs, String column) throws Exception {
        long value = rs.getLong(column);
        return rs.wasNull() ? "null" : Long.toString(value);
    }

    /**
     * Falls back to a fixed message when the throwable or its message is null or blank. Callers
     * pass the result through quote before placing it in JSON.
     */
    private String safeErrorMessage(Throwable error) {
        if (error == null || error.getMessage() == null || error.getMessage().isBlank()) {
            return "حدث خطأ غير متوقع.";
        }
        return error.getMessage().trim();
    }

    private String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
        return out.toString();
    }
}
