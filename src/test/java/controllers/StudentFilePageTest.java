/*
 * Checks the student file page against one seeded student: opening it from a notification, its
 * absence and violation counts and tables, the PDF and Word exports, and each letter type with the
 * rows it writes. The setup inserts one grade, class 7, one student, six attendance days and one
 * violation, and keeps the detail id that every query and page load uses. Each output is found as
 * the single new file on the Desktop once the handler's success message shows, and its text is
 * checked word by word. Database counts are read directly before and after a letter to confirm
 * that exactly one row was added.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helpers.NotificationService;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import main.SqliteConnection;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import support.Fx;

class StudentFilePageTest {

    private static final String NAME = "سالم فهد العتيبي";
    private static final String SAF = "الثاني المتوسط";
    private static final File DESKTOP = new File(System.getProperty("user.home"), "Desktop");
    /**
     * Generated id of the seeded student_details row; it is set once in students and read by page,
     * count and the notification tests.
     */
    private static int detailId;

    @BeforeAll
    static void students() throws Exception {
        Fx.dashboard();
        DESKTOP.mkdirs();
        // The WHERE NOT EXISTS adds a school only when the table is empty, so one school row
        // exists either way.
        Fx.sql("INSERT INTO schools (school_name, principal_name, vice_principal_name, academic_year) "
                + "SELECT 'متوسطة الاختبار', 'قائد', 'وكيل', '1447' WHERE NOT EXISTS (SELECT 1 FROM schools)");
        // insert returns the generated key, so each row can be chained to the one before it.
        int saf = insert("INSERT INTO safs (saf_name, stage_id, saf_order) VALUES (?, 2, 8)", SAF);
        int fasel = insert("INSERT INTO fasels (saf_id, fasel_num) VALUES (?, 7)", saf);
        int student = insert("INSERT INTO students (student_code, student_name) VALUES ('1098765432', ?)", NAME);
        detailId = insert("INSERT INTO student_details (student_id, saf_id, fasel_id) VALUES (?, ?, ?)", student, saf, fasel);
        // Three unexcused, one excused, one late and one early exit; the page counts these as 1
        // excused, 3 unexcused, 1 late and 1 early exit.
        String[][] days = {{"2025-09-14", "غياب بدون عذر"}, {"2025-09-15", "غياب بدون عذر"}, {"2025-09-16", "غياب بدون عذر"},
                {"2025-09-17", "غياب بعذر"}, {"2025-09-18", "متأخر"}, {"2025-09-21", "خروج مبكر"}};
        for (String[] day : days) {
            insert("INSERT INTO attendance_records (student_detail_id, attendance_date, status, term_order, period_name) "
                    + "VALUES (?, ?, ?, 1, 'الفترة الأولى')", detailId, day[0], day[1]);
        }
        // A single degree-3 violation, repeated twice and worth 15 points; its type and the 15 are
        // what the letter checks look for.
        insert("INSERT INTO behavior_records (student_detail_id, violation_date, violation_type, violation_degree, repeat_count, "
                + "deducted_points, term_order, period_name) VALUES (?, '2025-09-22', 'الهروب من الحصة', 3, 2, 15, 1, 'الفترة الأولى')",
                detailId);
    }

    /** The dashboard's hideLoader enables the side menu; give later classes the startup state back. */
    @Test
    void notificationOpensTheStudentFileWithRecordsAndCounts() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        // Adds a notification so that the service has an item for this detail to return.
        Fx.sql("INSERT INTO notifications (student_detail_id, notification_type, title, message) VALUES (?, 'مخالفة', 'مخالفة', 'x')",
                detailId);
        NotificationService.NotificationItem item = notificationOf(detailId);
        // Queued without waiting; the test thread then polls for the new window instead of
        // blocking on the call.
        Platform.runLater(() -> {
            try {
                Fx.invoke(dashboard, "openStudentFileFromNotification", item);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Polls for up to 20 seconds for a window that holds a student file but not
        // #contentHolder.
        Fx.waitFor(() -> fileWindow() != null, 20000);
        Node root = Fx.call(() -> fileWindow().getScene().getRoot());
        Fx.run(() -> {
            assertEquals(NAME, ((Label) root.lookup("#studentNameLabel")).getText());
            assertEquals(SAF, ((Label) root.lookup("#studentSafLabel")).getText());
            assertEquals("7", ((Label) root.lookup("#studentFaselLabel")).getText());
            String counts = "";
            // Read in this order the labels give excused 1, unexcused 3, late 1, early exit 1 and
            // behavior 1, hence 13111.
            for (String id : List.of("excused", "unexcused", "late", "earlyExit", "behavior")) {
                counts += ((Label) root.lookup("#" + id + "CountLabel")).getText();
            }
            assertEquals("13111", counts);
            // The first unexcused row holds the status, the weekday name and the Hijri date in
            // year/month/day order.
            assertEquals(List.of("غياب بدون عذر", "الأحد", "1447/3/22"),
                    ((TableView<?>) root.lookup("#unexcusedAbsenceTable")).getItems().stream()
                            .map(r -> ((helpers.PdfExportUtil.StudentFilePdf.StudentFileRow) r).values).findFirst().get());
            // The window is shut through its own close button; if no button matches, nothing is
            // fired.
            root.lookupAll(".button").stream()
                    .filter(b -> "إغلاق".equals(((Button) b).getText())).findFirst().ifPresent(b -> ((Button) b).fire());
        });
        Fx.waitFor(() -> fileWindow() == null, 5000);
    }

    @Test
    void notificationOfAMissingStudentShowsTheWarning() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        // A detail id that no seeded row uses, so no student can be loaded for it.
        Fx.sql("INSERT INTO notifications (student_detail_id, notification_type, title, message) VALUES (987654, 'مخالفة', 'مخالفة', 'x')");
        NotificationService.NotificationItem item = notificationOf(987654);
        Fx.clearMessage();
        // Run synchronously, so the warning has already been shown when lastMessage is read.
        Fx.run(() -> {
            try {
                Fx.invoke(dashboard, "openStudentFileFromNotification", item);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("الطالب غير موجود.", Fx.lastMessage());
        assertTrue(Fx.call(() -> fileWindow() == null));
    }

    @Test
    void bothExportsHoldTheStudentsRecords() throws Exception {
        StudentFilePageController page = page();
        // PDF first, then Word; run waits for the same success text each time and expects exactly
        // one new file.
        String pdf = text(run(page, "exportPdfButton_Handeller", "تم تصدير سجل الطالب"));
        String word = text(run(page, "exportWordButton_Handeller", "تم تصدير سجل الطالب"));
        for (String doc : List.of(pdf, word)) {
            // Each space-separated word must appear somewhere in both documents, in any order.
            assertHas(doc, NAME + " " + SAF + " غياب بدون عذر متأخر خروج مبكر الهروب من الحصة الأحد الاثنين الثلاثاء");
        }
        // The PDF writes Hijri dates year first, while the Word file writes them day first.
        assertTrue(pdf.contains("1447/3/22") && pdf.contains("1447/3/30"), pdf);
        assertTrue(word.contains("22/3/1447"), word);
    }

    @ParameterizedTest
    @CsvSource({
            "دعوة ولي الأمر, unexcusedAbsenceTable, ''",
            "إشعار ولي الأمر, behaviorTable, الهروب من الحصة",
            "تعهد الطالب/ة, behaviorTable, الهروب من الحصة",
            "مصادرة المواد الممنوعة, behaviorTable, الهروب من الحصة",
            "نقل الطالب/ة إلى فصل آخر, behaviorTable, الهروب من الحصة",
            "إشعار بحسم درجات, behaviorTable, الهروب من الحصة 15",
            "إحالة مخالفة إلى الموجه الطلابي, behaviorTable, الهروب من الحصة",
            "إحالة مخالفة إلى لجنة التوجيه والإرشاد, behaviorTable, الهروب من الحصة",
            "خطاب إلى إدارة التعليم, behaviorTable, الهروب من الحصة 1098765432",
            "إحالة غياب إلى الموجه الطلابي, unexcusedAbsenceTable, غياب بدون عذر الأحد الاثنين الثلاثاء",
            "إحالة غياب إلى لجنة التوجيه والإرشاد, unexcusedAbsenceTable, غياب بدون عذر الأحد الاثنين الثلاثاء"})
    void eachLetterHoldsTheStudentAndTheRecord(String letter, String table, String details) throws Exception {
        StudentFilePageController page = page();
        // A pledge is counted in pledge_records and every other letter in letter_records; the
        // action table follows the record table that is selected.
        String records = letter.startsWith("تعهد") ? "pledge_records" : "letter_records";
        String actions = table.equals("behaviorTable") ? "behavior_record_actions" : "attendance_record_actions";
        int before = count(records);
        // The action count is narrowed to this letter's text, and count then adds the detail
        // filter with AND.
        int actionsBefore = count(actions + " WHERE action_text = '" + letter + "'");
        String other = table.equals("behaviorTable") ? "unexcusedAbsenceTable" : "behaviorTable";
        Fx.run(() -> {
            try {
                // Selecting the target table, then the other table, then the target again checks
                // that picking a row in one table clears the other, as asserted below.
                for (String selected : List.of(table, other, table)) {
                    ((TableView<?>) Fx.field(page, selected)).getSelectionModel().select(0);
                }
                ((ComboBox<String>) Fx.field(page, "letterTypeMenu")).setValue(letter);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // PDF is disabled for letters whose text holds the violation-referral or
        // education-administration wording; those three letters are exported as Word only.
        boolean wordOnly = Fx.call(() -> ((Button) Fx.field(page, "letterPdfButton")).isDisable());
        assertTrue(Fx.call(() -> ((TableView<?>) Fx.field(page, other)).getSelectionModel().isEmpty()));
        assertEquals(letter.contains("مخالفة إلى") || letter.contains("إدارة"), wordOnly);
        // Each enabled format is written and checked; even when both formats are written, only one
        // record and one action are expected below.
        for (String handler : wordOnly ? List.of("letterWordButton_Handeller") : List.of("letterPdfButton_Handeller", "letterWordButton_Handeller")) {
            String doc = text(run(page, handler, "بنجاح"));
            // An empty details column adds no word to check, because split drops trailing empty
            // strings.
            assertHas(doc, NAME + " " + SAF + " 7 " + details);
        }
        assertEquals(before + 1, count(records));
        assertEquals(actionsBefore + 1, count(actions + " WHERE action_text = '" + letter + "'"));
        // The letter must also appear in the page's action table for that kind of record.
        String shown = table.equals("behaviorTable") ? "behaviorActionTable" : "attendanceActionTable";
        assertTrue(Fx.call(() -> ((TableView<helpers.PdfExportUtil.StudentFilePdf.StudentFileRow>) Fx.field(page, shown))
                .getItems().stream().anyMatch(r -> r.values.contains(letter))));
    }

    @Test
    void aViolationLetterWithAnAbsenceSelectedWritesNothing() throws Exception {
        StudentFilePageController page = page();
        int before = count("letter_records");
        Fx.clearMessage();
        Fx.run(() -> {
            try {
                ((TableView<?>) Fx.field(page, "excusedAbsenceTable")).getSelectionModel().select(0);
                ((ComboBox<String>) Fx.field(page, "letterTypeMenu")).setValue("إشعار ولي الأمر");
                Fx.invoke(page, "letterPdfButton_Handeller");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("يرجى تحديد مخالفة من جدول المخالفات.", Fx.lastMessage());
        // The refusal writes no letter record.
        assertEquals(before, count("letter_records"));
    }

    private static StudentFilePageController page() throws Exception {
        StudentFilePageController page = Fx.loadPage("/views/StudentFilePage.fxml");
        // loadStudentFileByDetailId runs on the FX thread and must report success.
        assertTrue(Fx.call(() -> page.loadStudentFileByDetailId(detailId)));
        return page;
    }

    /** Fires a handler and returns the file it wrote on the Desktop once its message shows. */
    private static File run(Object page, String handler, String message) throws Exception {
        // Snapshot of the Desktop before the handler runs, so that exactly one new file is
        // expected afterwards.
        Set<String> before = new HashSet<>(Arrays.asList(DESKTOP.list()));
        Fx.clearMessage();
        Fx.run(() -> {
            try {
                Fx.invoke(page, handler);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Fx.waitFor(() -> {
            try {
                return Fx.lastMessage().contains(message);
            } catch (Exception e) {
                return false;
            }
        }, 60000);
        // A second new file, such as one from a handler that writes both formats, fails the length
        // check.
        File[] added = DESKTOP.listFiles(f -> !before.contains(f.getName()));
        assertEquals(1, added.length);
        return added[0];
    }

    private static String text(File file) throws Exception {
        if (file.getName().endsWith(".pdf")) {
            try (PDDocument doc = Loader.loadPDF(file)) {
                return new PDFTextStripper().getText(doc);
            }
        }
        try (FileInputStream in = new FileInputStream(file); XWPFDocument doc = new XWPFDocument(in)) {
            return new XWPFWordExtractor(doc).getText();
        }
    }

    private static void assertHas(String text, String words) {
        for (String word : words.split(" ")) {
            assertTrue(text.contains(word), word + " missing in:\n" + text);
        }
    }

    private static Window fileWindow() {
        // Matches a window whose scene has the unexcused count label but no #contentHolder;
        // returns null when none is open.
        return Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot().lookup("#unexcusedCountLabel") != null
                        && w.getScene().getRoot().lookup("#contentHolder") == null)
                .findFirst().orElse(null);
    }

    private static NotificationService.NotificationItem notificationOf(int studentDetailId) {
        // Takes the first of up to 1000 latest notifications that belongs to the detail; get
        // throws if none matches.
        return NotificationService.loadLatestNotifications(1000).stream()
                .filter(n -> n.getStudentDetailId() == studentDetailId).findFirst().get();
    }

    private static int count(String tableAndWhere) throws Exception {
        // Joins the detail filter with WHERE or AND: count("letter_records") queries
        // letter_records WHERE student_detail_id = id, while an argument that already has a WHERE
        // clause gets AND instead.
        try (Connection conn = SqliteConnection.connect();
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + tableAndWhere
                     + (tableAndWhere.contains("WHERE") ? " AND " : " WHERE ") + "student_detail_id = " + detailId)) {
            return rs.getInt(1);
        }
    }

    /**
     * Binds the parameters in order and returns the first generated key of the insert.
     */
    private static int insert(String sql, Object... params) throws Exception {
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.getInt(1);
            }
        }
    }
}
