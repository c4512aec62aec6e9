/*
 * Runs both WhatsApp pages against the program's local bridge, with a daemon thread in this class
 * acting as the browser extension over HTTP. That thread pairs once for a token, polls for send
 * jobs, downloads any attachment, appends each job to outbox and reports it as sent or uncertain.
 * The tests read outbox and the whatsapp log table to see what was delivered. Setup starts the
 * bridge, waits for the first poll and clears rows on the three test dates; teardown stops the
 * loop, closes the bridge and deletes the attachment folder. Every send follows the same order:
 * select recipients, start handleSend without waiting, confirm in the dialog, then wait for the
 * progress overlay's result cards.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import helpers.bridge.ExtensionBridgeService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import main.Main;
import main.SqliteConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Fx;

/**
 * Both WhatsApp pages with the program's bridge started as the licence allow branch does, and the
 * browser extension played by a small client in this class (what stubs/WhatsAppExtensionStub.java
 * does): it pairs, polls, fetches attachments, records each message in an outbox and answers sent
 * (uncertain for UNCERTAIN_PHONE).
 */
class WhatsAppPagesTest {

    private static final String BRIDGE = "http://127.0.0.1:37481";
    /**
     * Up to six digits of the current time, appended to names so that each run's students can be
     * told apart from earlier runs' students in the same database.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000);
    /**
     * One date per parents-page test, so their attendance rows and send logs don't mix.
     */
    private static final LocalDate SEND_DATE = LocalDate.of(2025, 3, 10);
    private static final LocalDate STOP_DATE = LocalDate.of(2025, 3, 11);
    private static final LocalDate UNCERTAIN_DATE = LocalDate.of(2025, 3, 12);
    /** The extension answers "uncertain" (no confirmation from WhatsApp Web) for this phone. */
    private static final String UNCERTAIN_PHONE = "966554440001";

    /** phone, text, attachment name, attachment size */
    private static final List<String[]> outbox = new CopyOnWriteArrayList<>();
    /**
     * Number of polls made; setup waits for the first one before any page sends.
     */
    private static final AtomicInteger polls = new AtomicInteger();
    private static final HttpClient http = HttpClient.newHttpClient();
    private static volatile boolean running = true;
    /**
     * Pairing token; null until paired, and reset after any failed exchange so that the loop pairs
     * again.
     */
    private static volatile String token;
    /**
     * Counted down on every job; a test replaces it with a fresh latch before sending so it can
     * wait for its own first job.
     */
    private static volatile CountDownLatch jobArrived = new CountDownLatch(1);
    /**
     * When set, the extension holds a received job until the latch is released or 30 seconds pass;
     * null lets jobs through at once.
     */
    private static volatile CountDownLatch hold;

    @BeforeAll
    static void startBridgeAndExtension() throws Exception {
        Fx.dashboard();
        // Starts the bridge that the thread below talks to.
        Main.startLocalServices();
        Thread client = new Thread(WhatsAppPagesTest::extension, "test-whatsapp-extension");
        // A daemon thread, so the polling loop can't keep the JVM alive after the tests.
        client.setDaemon(true);
        client.start();
        // Waits up to 10 seconds for a first poll; a timeout is not asserted here.
        long end = System.currentTimeMillis() + 10000;
        while (polls.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Earlier runs' rows for the three dates are removed, so the page lists and log lookups
        // only see this run's rows.
        Fx.sql("INSERT INTO schools (school_name) SELECT 'مدرسة الاختبار' WHERE NOT EXISTS (SELECT 1 FROM schools)");
        Fx.sql("DELETE FROM attendance_records WHERE attendance_date IN (?, ?, ?)",
                SEND_DATE.toString(), STOP_DATE.toString(), UNCERTAIN_DATE.toString());
        Fx.sql("DELETE FROM whatsapp WHERE attendance_date IN (?, ?, ?)",
                SEND_DATE.toString(), STOP_DATE.toString(), UNCERTAIN_DATE.toString());
    }

    @AfterAll
    static void stopBridge() throws Exception {
        // The loop checks running only between exchanges, so it ends after its current request.
        running = false;
        ExtensionBridgeService.getInstance().close();
        Path managed = Path.of("whatsapp_files");
        if (Files.isDirectory(managed)) {
            try (Stream<Path> files = Files.walk(managed)) {
                // Deepest paths come first, so each folder is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    void parentsPageListsTheDaysAbsencesAndSendsThroughTheExtension() throws Exception {
        // Three absences on the send date, two with 05 numbers and one with a number starting 07;
        // the late student is not an absence and is not listed.
        long a = student("سالم " + RUN, "0551110001", SEND_DATE, "غياب بدون عذر");
        long b = student("فهد " + RUN, "0551110002", SEND_DATE, "غياب بعذر");
        long c = student("ماجد " + RUN, "0712345678", SEND_DATE, "غياب بعذر");
        student("نايف " + RUN, "0551110004", SEND_DATE, "تأخر");
        WhatsAppController page = Fx.loadPage("/views/WhatsAppPage.fxml");
        Fx.run(() -> ((DatePicker) get(page, "notificationDatePicker")).setValue(SEND_DATE));

        List<String> listed = Fx.call(() -> {
            List<String> names = new ArrayList<>();
            for (Object row : ((TableView<?>) get(page, "absentStudentsTable")).getItems()) {
                names.add(((WhatsAppController.AbsentNotificationRow) row).getStudentName());
            }
            return names;
        });
        // Compared sorted, so the page's row order doesn't matter.
        assertEquals(List.of("سالم " + RUN, "فهد " + RUN, "ماجد " + RUN).stream().sorted().toList(),
                listed.stream().sorted().toList());

        int before = outbox.size();
        StackPane host = (StackPane) Fx.field(page, "stackPane");
        // All three rows are selected; the confirm dialog is answered after handleSend has been
        // queued.
        Fx.run(() -> invokeQuietly(page, "handleSelectAll"));
        send(page);
        clickDialogButton("إرسال");
        Fx.waitFor(() -> card(host, "الإجمالي") != null, 30000);

        // Three attempted, two delivered, one failed: only the 05 numbers reach the extension,
        // written as 966 followed by the number without its leading 0, so 0551110001 becomes
        // 966551110001.
        assertEquals("3", Fx.call(() -> card(host, "الإجمالي")));
        assertEquals("2", Fx.call(() -> card(host, "تم الإرسال")));
        assertEquals("1", Fx.call(() -> card(host, "فشل")));
        List<String[]> sent = outbox.subList(before, outbox.size());
        assertEquals(2, sent.size());
        assertTrue(sent.stream().anyMatch(m -> m[0].equals("966551110001") && m[1].contains("سالم " + RUN)));
        assertTrue(sent.stream().anyMatch(m -> m[0].equals("966551110002") && m[1].contains("فهد " + RUN)));
        assertEquals("sent", logStatus(a, SEND_DATE));
        assertEquals("sent", logStatus(b, SEND_DATE));
        // The 07 number is logged as failed, and no job for it ever reaches the outbox.
        assertEquals("failed", logStatus(c, SEND_DATE));
        closeOverlay(host);
    }

    @Test
    void stopDuringBatchLetsTheMessageInFlightFinishAndCancelsTheRest() throws Exception {
        long[] ids = {
                student("أحمد " + RUN, "0552220001", STOP_DATE, "غياب بعذر"),
                student("بدر " + RUN, "0552220002", STOP_DATE, "غياب بعذر"),
                student("جابر " + RUN, "0552220003", STOP_DATE, "غياب بعذر")};
        WhatsAppController page = Fx.loadPage("/views/WhatsAppPage.fxml");
        Fx.run(() -> ((DatePicker) get(page, "notificationDatePicker")).setValue(STOP_DATE));
        StackPane host = (StackPane) Fx.field(page, "stackPane");
        int before = outbox.size();
        // Fresh latches: jobArrived marks this batch's first job, and hold stops the extension
        // from answering it.
        jobArrived = new CountDownLatch(1);
        hold = new CountDownLatch(1);

        Fx.run(() -> invokeQuietly(page, "handleSelectAll"));
        send(page);
        clickDialogButton("إرسال");
        // The first job is now held by the extension, so stop is pressed while that message is in
        // flight.
        assertTrue(jobArrived.await(30, TimeUnit.SECONDS));
        Fx.run(() -> findButton(host, "إيقاف الإرسال").fire());
        // Released only after stop, so the held message completes and the other two are cancelled.
        hold.countDown();
        Fx.waitFor(() -> card(host, "الإجمالي") != null, 30000);
        // Cleared so that later tests' jobs are not held.
        hold = null;

        // Exactly one message was delivered: 1 sent and 2 stopped out of 3.
        assertEquals(1, outbox.size() - before);
        assertEquals("1", Fx.call(() -> card(host, "تم الإرسال")));
        assertEquals("2", Fx.call(() -> card(host, "تم الإيقاف")));
        List<String> statuses = new ArrayList<>();
        for (long id : ids) {
            statuses.add(logStatus(id, STOP_DATE));
        }
        // Sorted because which student was sent first is not fixed.
        assertEquals(List.of("cancelled", "cancelled", "sent"), statuses.stream().sorted().toList());
        closeOverlay(host);
    }

    @Test
    void parentsPageStoresAMessageWithoutConfirmationAsFailed() throws Exception {
        // 0554440001 is written as UNCERTAIN_PHONE, so the extension answers uncertain for it.
        long id = student("هاني " + RUN, "0554440001", UNCERTAIN_DATE, "غياب بعذر");
        WhatsAppController page = Fx.loadPage("/views/WhatsAppPage.fxml");
        Fx.run(() -> ((DatePicker) get(page, "notificationDatePicker")).setValue(UNCERTAIN_DATE));
        StackPane host = (StackPane) Fx.field(page, "stackPane");

        Fx.run(() -> invokeQuietly(page, "handleSelectAll"));
        send(page);
        clickDialogButton("إرسال");
        Fx.waitFor(() -> card(host, "الإجمالي") != null, 30000);

        // An uncertain answer is counted and logged as failed, not as sent.
        assertEquals("1", Fx.call(() -> card(host, "فشل")));
        assertEquals("failed", logStatus(id, UNCERTAIN_DATE));
        closeOverlay(host);
    }

    @Test
    void generalPageSettingsCancelKeepsTheSavedMessageType() throws Exception {
        WhatsAppGeneralController page = Fx.loadPage("/views/WhatsAppGeneral.fxml");
        Object saved = Fx.call(() -> get(page, "messageType"));
        // Picks the toggle for the other type: video when the saved type is IMAGE, image
        // otherwise.
        String other = "IMAGE".equals(saved.toString()) ? "videoTypeButton" : "imageTypeButton";
        Fx.run(() -> {
            invokeQuietly(page, "handleOpenMessageSettings");
            ((ToggleButton) get(page, other)).fire();
            // Cancel must drop the toggle change, both in this controller and in what a fresh load
            // reads.
            invokeQuietly(page, "handleCancelMessageSettings");
        });

        assertEquals(saved, Fx.call(() -> get(page, "messageType")));
        // A new controller reads the stored setting, which shows that nothing was saved.
        WhatsAppGeneralController reopened = Fx.loadPage("/views/WhatsAppGeneral.fxml");
        assertEquals(saved, Fx.call(() -> get(reopened, "messageType")));
    }

    @Test
    void generalPageSendsASavedPdfToATeacherAndAParent() throws Exception {
        Fx.sql("INSERT INTO teachers (teacher_name, phone) VALUES (?, '0553330001')", "معلم " + RUN);
        // These ids are what the recipient rows are matched against in sendGeneral.
        long teacher = lastId("teachers", "teacher_id");
        long parent = student("خالد " + RUN, "0553330002", null, null);
        // A minimal PDF structure written as text; the validator accepts it here, unlike the plain
        // text file in the next test.
        File pdf = pdf("report.pdf", "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\nstartxref\n0\n%%EOF\n");

        WhatsAppGeneralController first = Fx.loadPage("/views/WhatsAppGeneral.fxml");
        Fx.run(() -> {
            ((ToggleButton) get(first, "pdfTypeButton")).fire();
            invokeQuietly(first, "handleOpenMessageSettings");
            // What handleChooseFile does once the file chooser returns the file.
            assertTrue((Boolean) invokeQuietly(first, "validateAttachment", pdf, get(first, "messageType"), false));
            set(first, "selectedFile", pdf);
            set(first, "selectedFileDisplayName", pdf.getName());
            // Saving stores the PDF type and the selected file for later loads.
            invokeQuietly(first, "handleSaveMessageSettings");
        });

        WhatsAppGeneralController page = Fx.loadPage("/views/WhatsAppGeneral.fxml");
        // A second load shows the saved PDF type and file name.
        assertTrue(Fx.call(() -> ((ToggleButton) get(page, "pdfTypeButton")).isSelected()));
        assertEquals("report.pdf", Fx.call(() -> ((Label) get(page, "selectedFileNameLabel")).getText()));

        // The overlay's parent StackPane is where the progress and result cards appear.
        StackPane host = Fx.call(() -> (StackPane) ((Node) get(page, "messageSettingsOverlay")).getParent());
        int before = outbox.size();
        sendGeneral(page, host, "teachersTargetButton", teacher);
        sendGeneral(page, host, "studentsTargetButton", parent);

        List<String[]> sent = outbox.subList(before, outbox.size());
        assertEquals(2, sent.size());
        String size = Long.toString(pdf.length());
        // Each recipient got the file under its own name, with the same byte count as on disk; the
        // extension counts those bytes from what it downloaded.
        assertTrue(sent.stream().anyMatch(m -> m[0].equals("966553330001") && m[2].equals("report.pdf") && m[3].equals(size)));
        assertTrue(sent.stream().anyMatch(m -> m[0].equals("966553330002") && m[2].equals("report.pdf") && m[3].equals(size)));
    }

    @Test
    void generalPageRefusesAnAttachmentTheValidatorRejects() throws Exception {
        // Text that is not a PDF.
        File broken = pdf("broken.pdf", "this is not a pdf");
        WhatsAppGeneralController page = Fx.loadPage("/views/WhatsAppGeneral.fxml");
        Fx.run(() -> ((ToggleButton) get(page, "pdfTypeButton")).fire());
        Object before = Fx.call(() -> get(page, "selectedFile"));
        AtomicReference<Object> accepted = new AtomicReference<>();
        // Queued without waiting, because the validator's error dialog stays open until its button
        // is pressed.
        Platform.runLater(() -> accepted.set(invokeQuietly(page, "validateAttachment", broken, get(page, "messageType"), false)));

        Fx.waitFor(() -> dialogPane() != null, 10000);
        List<String> texts = Fx.call(() -> {
            List<String> all = new ArrayList<>();
            // Label texts from the dialog's content, read before the dialog is closed.
            for (Node n : dialogPane().getContent().lookupAll(".label")) {
                all.add(((Label) n).getText());
            }
            return all;
        });
        clickDialogButton("حسنًا");
        // The validator returns only after the dialog has been closed.
        Fx.waitFor(() -> accepted.get() != null, 10000);

        assertTrue(texts.contains("ملف PDF غير صالح"));
        assertTrue(texts.contains("الملف المحدد ليس PDF صالحًا أو أن بياناته غير مكتملة."));
        assertFalse((Boolean) accepted.get());
        // A rejected file leaves the previously selected file in place.
        assertEquals(before, Fx.call(() -> get(page, "selectedFile")));
    }

    // ---- the extension's side of the bridge, as the stand-in plays it ----

    private static void extension() {
        // Each pass pairs if needed, then polls, and either sleeps 100 ms on any command other
        // than send or carries out one job.
        while (running) {
            try {
                if (token == null) {
                    // Pairing posts an empty body and reads the token from the JSON answer.
                    token = JsonParser.parseString(post("/v1/whatsapp/pair", "").body()).getAsJsonObject().get("token").getAsString();
                }
                // Each poll reports the extension as logged in.
                JsonObject answer = JsonParser.parseString(post("/v1/whatsapp/poll", "loggedIn=1").body()).getAsJsonObject();
                polls.incrementAndGet();
                if (!"send".equals(answer.get("command").getAsString())) {
                    Thread.sleep(100);
                    continue;
                }
                JsonObject job = answer.getAsJsonObject("job");
                jobArrived.countDown();
                // hold is read once, so a test clearing it while this job waits doesn't change the
                // wait.
                CountDownLatch gate = hold;
                if (gate != null) {
                    gate.await(30, TimeUnit.SECONDS);
                }
                String name = "";
                String size = "";
                // A job with JSON-null media is text only; otherwise the attachment is fetched
                // from the bridge with the token, and its name and downloaded length are recorded.
                if (!job.get("media").isJsonNull()) {
                    JsonObject media = job.getAsJsonObject("media");
                    HttpResponse<byte[]> file = http.send(HttpRequest.newBuilder(URI.create(BRIDGE + media.get("url").getAsString()))
                            .header("X-Alwakeel-Token", token).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                    name = media.get("fileName").getAsString();
                    size = Integer.toString(file.body().length);
                }
                // Recorded before the result is posted, so a test that sees the batch finish finds
                // the message already in outbox.
                outbox.add(new String[]{job.get("phone").getAsString(), job.get("text").getAsString(), name, size});
                String status = UNCERTAIN_PHONE.equals(job.get("phone").getAsString()) ? "uncertain" : "sent";
                // The job id is URL-encoded as a form value.
                post("/v1/whatsapp/result", "status=" + status + "&jobId="
                        + URLEncoder.encode(job.get("jobId").getAsString(), StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Any failure, including a rejected token, drops the token and retries after 300
                // ms; an interrupt ends the thread.
                token = null;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }
    }

    private static HttpResponse<String> post(String path, String form) throws Exception {
        // Posts a form body and adds the token header once paired.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BRIDGE + path))
                .POST(HttpRequest.BodyPublishers.ofString(form));
        if (token != null) {
            request.header("X-Alwakeel-Token", token);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // ---- helpers ----

    private static void sendGeneral(WhatsAppGeneralController page, StackPane host, String targetButton, long id) throws Exception {
        // Picks the target list, then selects only the row with the given id and deselects all
        // others.
        Fx.run(() -> {
            ((ToggleButton) get(page, targetButton)).fire();
            for (Object item : ((TableView<?>) get(page, "recipientsTable")).getItems()) {
                WhatsAppGeneralController.RecipientRow row = (WhatsAppGeneralController.RecipientRow) item;
                row.setSelected(row.getId() == id);
            }
        });
        send(page);
        clickDialogButton("إرسال");
        // Each send must deliver exactly one message, and the overlay is then closed for the next
        // send.
        Fx.waitFor(() -> card(host, "الإجمالي") != null, 30000);
        assertEquals("1", Fx.call(() -> card(host, "تم الإرسال")));
        closeOverlay(host);
    }

    /** handleSend blocks in its confirm dialog, so it is started without waiting. */
    private static void send(Object page) {
        Platform.runLater(() -> invokeQuietly(page, "handleSend"));
    }

    /**
     * Creates a new grade and class for every student, then the student, with a code built from
     * the name's hash, and a detail row with the phone; an attendance row is added only when a
     * date is given. Returns the student id, which is the key logStatus looks up.
     */
    private static long student(String name, String phone, LocalDate date, String status) throws Exception {
        Fx.sql("INSERT INTO safs (saf_name, stage_id, saf_order) VALUES ('الأول المتوسط', 2, 7)");
        long saf = lastId("safs", "saf_id");
        Fx.sql("INSERT INTO fasels (saf_id, fasel_num) VALUES (?, 1)", saf);
        long fasel = lastId("fasels", "fasel_id");
        Fx.sql("INSERT INTO students (student_code, student_name) VALUES (?, ?)", "C" + name.hashCode(), name);
        long studentId = lastId("students", "student_id");
        Fx.sql("INSERT INTO student_details (student_id, saf_id, fasel_id, phone) VALUES (?, ?, ?, ?)", studentId, saf, fasel, phone);
        if (date != null) {
            Fx.sql("INSERT INTO attendance_records (student_detail_id, attendance_date, status) VALUES (?, ?, ?)",
                    lastId("student_details", "id"), date.toString(), status);
        }
        return studentId;
    }

    private static long lastId(String table, String column) throws Exception {
        // Largest id in the column, read right after an insert as that row's id.
        try (Connection conn = SqliteConnection.connect();
             ResultSet rs = conn.createStatement().executeQuery("SELECT MAX(" + column + ") FROM " + table)) {
            return rs.getLong(1);
        }
    }

    private static String logStatus(long studentId, LocalDate date) throws Exception {
        // Latest log row for the student on that date, or null if there is none.
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT send_status FROM whatsapp WHERE student_id = ? AND attendance_date = ? ORDER BY id DESC LIMIT 1")) {
            ps.setLong(1, studentId);
            ps.setString(2, date.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static File pdf(String name, String content) throws Exception {
        // Written under target, replacing any file of the same name from an earlier run.
        Path dir = Files.createDirectories(Path.of("target", "whatsapp-test"));
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /** The value of a result card of the progress overlay, null before the batch completes. */
    private static String card(Parent host, String caption) {
        for (Node n : host.lookupAll(".label")) {
            // A caption label inside a VBox of exactly two children; the second child holds the
            // value.
            if (caption.equals(((Label) n).getText()) && n.getParent() instanceof VBox box && box.getChildren().size() == 2) {
                return ((Label) box.getChildren().get(1)).getText();
            }
        }
        return null;
    }

    private static Button findButton(Parent host, String prefix) {
        for (Node n : host.lookupAll(".button")) {
            // First button whose text starts with the prefix, or null if there is none.
            if (n instanceof Button b && b.getText() != null && b.getText().startsWith(prefix)) {
                return b;
            }
        }
        return null;
    }

    /** The result panel's close button asks the extension to close the tab and removes the overlay. */
    private static void closeOverlay(StackPane host) throws Exception {
        Fx.run(() -> findButton(host, "إغلاق واتساب").fire());
    }

    private static DialogPane dialogPane() {
        for (Window w : Window.getWindows()) {
            // First showing window whose root contains a DialogPane.
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
    }

    private static void clickDialogButton(String text) throws Exception {
        // Waits up to 10 seconds for a dialog that offers the button, then fires it on the FX
        // thread.
        Fx.waitFor(() -> {
            DialogPane pane = dialogPane();
            return pane != null && pane.getButtonTypes().stream().anyMatch(t -> t.getText().equals(text));
        }, 10000);
        Fx.run(() -> {
            DialogPane pane = dialogPane();
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(text)) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
        });
    }

    private static Object get(Object target, String name) {
        try {
            return Fx.field(target, name);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void set(Object target, String name, Object value) {
        try {
            // Looks only at fields declared on the object's own class, not at inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reflective failures are rethrown unchecked so that these calls fit inside lambdas.
     */
    private static Object invokeQuietly(Object target, String name, Object... args) {
        try {
            return Fx.invoke(target, name, args);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
