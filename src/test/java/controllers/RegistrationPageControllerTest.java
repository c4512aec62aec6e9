/*
 * Exercises the registration page against one grade and class 9, which hold three students. Before
 * each test, setUp creates the school, a 15-week first term, the grade, the class and the students
 * only when they are missing. It then clears their attendance, behavior and notification rows and
 * reloads the page. Tests choose the grade, class and date, select table rows, set control values
 * and invoke the page's handlers by name. They then check the rows written to the database, the
 * dashboard badge, the refreshed table row, and the PDF and Word files written to the Desktop.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helpers.NotificationService;
import helpers.Student;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import main.SqliteConnection;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Fx;

class RegistrationPageControllerTest {

    /**
     * SAF must exist in the classes table, because setUp copies that row into safs. FASEL is the
     * class number in the string form the faselMenu combo holds.
     */
    private static final String SAF = "الثاني المتوسط";
    private static final String FASEL = "9";
    /**
     * CODES and NAMES pair up by index. Codes are what table rows return from getStudent_id, which
     * is how row() finds a student.
     */
    private static final String[] CODES = {"4410000001", "4410000002", "4410000003"};
    private static final String[] NAMES = {"أحمد علي التسجيل", "خالد سعد التسجيل", "فهد ناصر التسجيل"};
    // Term 1 starts 2025-08-24 for 15 weeks: 2025-09-02 lies in its first half, 2025-11-20 in its second.
    private static final LocalDate FIRST_PERIOD_DAY = LocalDate.parse("2025-09-02");
    private static final LocalDate SECOND_PERIOD_DAY = LocalDate.parse("2025-11-20");

    /**
     * Reassigned in every setUp, so each test works on a freshly loaded page.
     */
    private RegistrationPageController page;

    /** The rows the settings import writes, once; the students' records are cleared before each test. */
    @BeforeEach
    void setUp() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        // Inserts a school only when the table is empty, so a school left by other test classes is
        // reused. schoolName() later reads the same lowest-id row.
        Fx.sql("INSERT INTO schools(stage_id, school_type, school_name, department, gender, academic_year) "
                + "SELECT 2, 'المرحلة المتوسطة', 'متوسطة الاختبار', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM schools)");
        int schoolId = scalar("SELECT school_id FROM schools ORDER BY school_id LIMIT 1");
        // The term rows are replaced rather than kept, so term 1 always has 15 weeks and the known
        // start that the period dates depend on.
        Fx.sql("DELETE FROM school_terms WHERE school_id = ?", schoolId);
        Fx.sql("INSERT INTO school_terms(school_id, term_order, term_name, weeks_count, start_date) "
                + "VALUES (?, 1, 'الفصل الدراسي الأول', 15, '2025-08-24')", schoolId);
        // Each NOT EXISTS guard keys on a natural value (grade name, class number, student code,
        // student id), so running setUp again adds no duplicates.
        Fx.sql("INSERT INTO safs(saf_name, stage_id, saf_order) SELECT class_name, stage_id, class_order FROM classes "
                + "WHERE class_name = ? AND NOT EXISTS (SELECT 1 FROM safs WHERE saf_name = ?)", SAF, SAF);
        int safId = scalar("SELECT saf_id FROM safs WHERE saf_name = ?", SAF);
        Fx.sql("INSERT INTO fasels(saf_id, fasel_num) SELECT ?, 9 WHERE NOT EXISTS "
                + "(SELECT 1 FROM fasels WHERE saf_id = ? AND fasel_num = 9)", safId, safId);
        int faselId = scalar("SELECT fasel_id FROM fasels WHERE saf_id = ? AND fasel_num = 9", safId);
        for (int i = 0; i < CODES.length; i++) {
            Fx.sql("INSERT INTO students(student_code, student_name) SELECT ?, ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM students WHERE student_code = ?)", CODES[i], NAMES[i], CODES[i]);
            int studentId = scalar("SELECT student_id FROM students WHERE student_code = ?", CODES[i]);
            // Gives each student a distinct phone by appending its index: 0500000000, 0500000001,
            // 0500000002.
            Fx.sql("INSERT INTO student_details(status, student_id, saf_id, fasel_id, phone) SELECT 'انتظام', ?, ?, ?, ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM student_details WHERE student_id = ?)",
                    studentId, safId, faselId, "050000000" + i, studentId);
            int detailId = detailId(CODES[i]);
            // Clearing per student, not per table, leaves other students' records alone while
            // giving each test an empty history for these three.
            Fx.sql("DELETE FROM attendance_records WHERE student_detail_id = ?", detailId);
            Fx.sql("DELETE FROM behavior_records WHERE student_detail_id = ?", detailId);
            Fx.sql("DELETE FROM notifications WHERE student_detail_id = ?", detailId);
        }
        // Refreshed after the deletions so the badge starts level with the database before any
        // waitForBadge comparison.
        Fx.run(dashboard::refreshNotificationBadge);
        page = Fx.loadPage("/views/RegistrationPage.fxml");
    }

    @Test
    void showsTheClassOnADateAndRecordsAnUnexcusedAbsenceWithNotifications() throws Exception {
        showClass(FIRST_PERIOD_DAY);
        List<Student> rows = Fx.call(() -> new ArrayList<>(table().getItems()));
        // The failure message lists every row as name/grade/class, so a stray student shows up in
        // the report.
        assertTrue(rows.stream().allMatch(s -> SAF.equals(s.getAlsaf()) && s.getAlfasel() == 9), () -> rows.stream().map(s -> s.getName() + "/" + s.getAlsaf() + "/" + s.getAlfasel()).toList().toString());
        assertTrue(rows.stream().map(Student::getStudent_id).toList().containsAll(Arrays.asList(CODES)));

        // Takes a baseline because unread notifications for other students may exist; two absences
        // should add exactly two.
        int unread = NotificationService.getUnreadCount();
        select(CODES[0], CODES[1]);
        Fx.run(() -> combo("attendanceStatusMenu").setValue("غياب بدون عذر"));
        fire("saveAttendance");
        waitForBadge(unread + 2);

        // The date falls in the first half of term 1, so the records must carry term 1 and the
        // first period.
        assertEquals(2, scalar("SELECT COUNT(*) FROM attendance_records WHERE attendance_date = '2025-09-02' AND status = 'غياب بدون عذر' "
                + "AND term_order = 1 AND period_name = 'الفترة الأولى' AND student_detail_id IN (?, ?)", detailId(CODES[0]), detailId(CODES[1])));
        assertEquals(2, scalar("SELECT COUNT(*) FROM notifications WHERE notification_type = 'غياب بدون عذر' AND event_date = '2025-09-02' "
                + "AND source_table = 'attendance_records' AND student_detail_id IN (?, ?)", detailId(CODES[0]), detailId(CODES[1])));
        // The table refreshes after the save, so both row values are polled rather than read once.
        Fx.waitFor(() -> "غياب بدون عذر".equals(row(CODES[0]).getDailyStatus()) && row(CODES[1]).getAbsenceCount() == 1, 5000);
    }

    @Test
    void recordsAViolationWithItsRepeatCountAndNotification() throws Exception {
        showClass(SECOND_PERIOD_DAY);
        int unread = NotificationService.getUnreadCount();
        // Records the same violation twice; the second should get repeat_count 2, and each should
        // add one notification.
        for (int i = 1; i <= 2; i++) {
            select(CODES[2]);
            Fx.run(() -> {
                ((TextField) field("violationTypeField")).setText("الهروب من الحصة");
                combo("violationDegreeMenu").setValue("2");
                ((TextField) field("deductedPointsField")).setText("3");
            });
            fire("addViolation");
            // Waiting for the badge after each pass keeps the second violation from being recorded
            // before the first is written.
            waitForBadge(unread + i);
        }
        assertEquals(2, scalar("SELECT MAX(repeat_count) FROM behavior_records WHERE student_detail_id = ? AND violation_type = 'الهروب من الحصة' "
                + "AND violation_date = '2025-11-20' AND violation_degree = 2 AND deducted_points = 3 AND term_order = 1 "
                + "AND period_name = 'الفترة الثانية'", detailId(CODES[2])));
        assertEquals(2, scalar("SELECT COUNT(*) FROM notifications WHERE notification_type = 'مخالفة' AND student_detail_id = ?", detailId(CODES[2])));
        // Two violations at 3 points each give a behavior count of 2 and 6 deducted points.
        Fx.waitFor(() -> row(CODES[2]).getBehaviorCount() == 2 && row(CODES[2]).getDeductedPoints() == 6, 5000);
    }

    @Test
    void savingWithNoStudentSelectedWarnsAndWritesNothing() throws Exception {
        showClass(FIRST_PERIOD_DAY);
        Fx.clearMessage();
        Fx.run(() -> {
            // Clearing the selection leaves only the warning path open; the status is set so its
            // absence is not what blocks the save.
            table().getSelectionModel().clearSelection();
            combo("attendanceStatusMenu").setValue("غياب بعذر");
        });
        fire("saveAttendance");
        Fx.waitFor(() -> message().equals("اختر الطالب/ة الذي تريد الرصد له !"), 5000);
        assertEquals(0, scalar("SELECT COUNT(*) FROM attendance_records WHERE student_detail_id = ?", detailId(CODES[0])));
    }

    @Test
    void aSecondStatusOnTheSameDayReplacesTheFirstAndRemoveDeletesIt() throws Exception {
        showClass(FIRST_PERIOD_DAY);
        int sd = detailId(CODES[0]);
        // Saves two statuses on one day for the same student; afterwards only one attendance row
        // may remain, holding the latest status.
        for (String status : new String[]{"متأخر", "خروج مبكر"}) {
            select(CODES[0]);
            Fx.run(() -> combo("attendanceStatusMenu").setValue(status));
            fire("saveAttendance");
            Fx.waitFor(() -> status.equals(row(CODES[0]).getDailyStatus()), 10000);
        }
        assertEquals(1, scalar("SELECT COUNT(*) FROM attendance_records WHERE student_detail_id = ?", sd));
        // Late is notified under the service's own type, which the dashboard's icon rules expect.
        assertEquals(1, scalar("SELECT COUNT(*) FROM notifications WHERE student_detail_id = ? AND notification_type = 'تأخر' "
                + "AND event_date = '2025-09-02'", sd));

        select(CODES[0]);
        // Queued with runLater and not awaited, since the handler brings up a confirmation that
        // the test must press.
        Platform.runLater(() -> {
            try {
                Fx.invoke(page, "removeAttendance", (Object) null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Fx.waitFor(() -> confirmButton() != null, 5000);
        Fx.run(() -> confirmButton().fire());
        // An empty daily status in the refreshed row shows the record is gone from the table too.
        Fx.waitFor(() -> row(CODES[0]).getDailyStatus().isEmpty(), 5000);
        assertEquals(0, scalar("SELECT COUNT(*) FROM attendance_records WHERE student_detail_id = ?", sd));
    }

    @Test
    void bothExportsWriteTheShownRows() throws Exception {
        showClass(FIRST_PERIOD_DAY);
        select(CODES[0], CODES[1]);
        Fx.run(() -> combo("attendanceStatusMenu").setValue("غياب بدون عذر"));
        fire("saveAttendance");
        Fx.waitFor(() -> "غياب بدون عذر".equals(row(CODES[1]).getDailyStatus()), 10000);

        File pdf = export("exportPdf", ".pdf");
        String text;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // NFKC folds Arabic presentation-form characters, which extracted PDF text can
            // contain, back into base letters so contains matches the plain strings.
            text = Normalizer.normalize(new PDFTextStripper().getText(doc), Normalizer.Form.NFKC);
        }
        String status = "غياب بدون عذر";
        // Split on any line break, since each table row is expected on one line of extracted text.
        List<String> lines = Arrays.asList(text.split("\\R"));
        assertTrue(lines.stream().anyMatch(l -> l.contains(CODES[0]) && l.contains(NAMES[0]) && l.contains(status)), text);
        // The third student was not marked absent, so its line must lack the status text.
        assertTrue(lines.stream().anyMatch(l -> l.contains(CODES[2]) && !l.contains(status)), text);
        assertTrue(text.contains(schoolName()), text);

        File docx = export("exportWord", ".docx");
        List<String> rowsText = new ArrayList<>();
        String paragraphs;
        try (XWPFDocument doc = new XWPFDocument(new java.io.FileInputStream(docx))) {
            for (XWPFTable t : doc.getTables()) {
                for (XWPFTableRow r : t.getRows()) {
                    // Joins each row's trimmed cell texts with "|", so one string per row can be
                    // searched for name, code and status together.
                    rowsText.add(String.join("|", r.getTableCells().stream().map(c -> c.getText().trim()).toList()));
                }
            }
            paragraphs = String.join("\n", doc.getParagraphs().stream().map(p -> p.getText()).toList());
        }
        assertTrue(rowsText.stream().anyMatch(r -> r.contains(NAMES[0]) && r.contains(CODES[0]) && r.contains(status)), rowsText.toString());
        assertTrue(rowsText.stream().anyMatch(r -> r.contains(NAMES[2]) && !r.contains(status)), rowsText.toString());
        // The document's paragraphs must carry the grade and class labels in the same bracketed
        // form.
        assertTrue(paragraphs.contains("(الصف: " + SAF + ")") && paragraphs.contains("(الفصل: 9)"), paragraphs);
    }

    private File export(String handler, String extension) throws Exception {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        desktop.mkdirs();
        // Names are listed before the export so the filter below keeps only a file that this call
        // created.
        List<String> before = Arrays.asList(desktop.list());
        Fx.clearMessage();
        fire(handler);
        Fx.waitFor(() -> message().contains("تم تصدير تقرير الغياب والمخالفات"), 30000);
        File[] created = desktop.listFiles((dir, name) -> name.startsWith("تقرير الغياب والمخالفات")
                && name.endsWith(extension) && !before.contains(name));
        // Exactly one new file with the report prefix and extension must exist.
        assertEquals(1, created.length);
        return created[0];
    }

    @Test
    void opensTheSelectedStudentsFile() throws Exception {
        showClass(FIRST_PERIOD_DAY);
        select(CODES[1]);
        // Queued with runLater and not awaited, because the handler opens a separate window that
        // the test then polls for.
        Platform.runLater(() -> {
            try {
                Fx.invoke(page, "openStudentFile", (Object) null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Fx.waitFor(() -> studentFileWindow() != null, 20000);
        Fx.run(() -> {
            Node root = studentFileWindow().getScene().getRoot();
            assertEquals(NAMES[1], ((Label) root.lookup("#studentNameLabel")).getText());
            // Closes the window through its close button; if none is found, ifPresent does nothing
            // and the next wait times out.
            root.lookupAll(".button").stream()
                    .filter(b -> "إغلاق".equals(((Button) b).getText())).findFirst().ifPresent(b -> ((Button) b).fire());
        });
        Fx.waitFor(() -> studentFileWindow() == null, 5000);
    }

    /**
     * The student file window is recognised by a node with id studentNameLabel; windows without a
     * scene are skipped.
     */
    private static Window studentFileWindow() {
        return Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot().lookup("#studentNameLabel") != null)
                .findFirst().orElse(null);
    }

    /**
     * Sets grade, class and date in one Fx.run, so callers read the table only after all three are
     * in place.
     */
    private void showClass(LocalDate date) throws Exception {
        Fx.run(() -> {
            combo("safMenu").setValue(SAF);
            combo("faselMenu").setValue(FASEL);
            ((DatePicker) field("registrationDatePicker")).setValue(date);
        });
    }

    /**
     * The selection is cleared first so only the given codes end up selected. row() throws
     * NoSuchElementException for a code that is not in the table.
     */
    private void select(String... codes) throws Exception {
        Fx.run(() -> {
            TableView<Student> table = table();
            table.getSelectionModel().clearSelection();
            for (String code : codes) {
                table.getSelectionModel().select(row(code));
            }
        });
    }

    private void fire(String handler) throws Exception {
        // Handlers that show no confirmation or window are called through Fx.call with one null
        // argument. Those that do are queued with Platform.runLater instead.
        Fx.call(() -> Fx.invoke(page, handler, (Object) null));
    }

    private Student row(String code) {
        return table().getItems().stream().filter(s -> code.equals(s.getStudent_id())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private TableView<Student> table() {
        return (TableView<Student>) field("studentTable");
    }

    @SuppressWarnings("unchecked")
    private ComboBox<String> combo(String name) {
        return (ComboBox<String>) field(name);
    }

    private Object field(String name) {
        try {
            return Fx.field(page, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both the database unread count and the badge text must reach the target, so the test does
     * not pass before the dashboard has refreshed.
     */
    private void waitForBadge(int unread) throws Exception {
        Fx.waitFor(() -> NotificationService.getUnreadCount() == unread && badge().equals(String.valueOf(unread)), 10000);
    }

    private String badge() {
        try {
            return ((Label) Fx.field(Fx.dashboard(), "notificationBadgeLabel")).getText();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String message() {
        try {
            return Fx.lastMessage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Button confirmButton() {
        for (Window window : Window.getWindows()) {
            if (window.getScene() == null) {
                continue;
            }
            for (Node node : window.getScene().getRoot().lookupAll(".button")) {
                if (node instanceof Button && "تأكيد".equals(((Button) node).getText())) {
                    return (Button) node;
                }
            }
        }
        return null;
    }

    private static String schoolName() throws Exception {
        try (Connection conn = SqliteConnection.connect();
             ResultSet rs = conn.createStatement().executeQuery("SELECT school_name FROM schools ORDER BY school_id LIMIT 1")) {
            // Reads the same lowest-id school that setUp reuses or creates.
            return rs.getString(1);
        }
    }

    private static int detailId(String code) throws Exception {
        // Maps a student code to its student_details id; setUp leaves exactly one details row per
        // code.
        return scalar("SELECT sd.id FROM student_details sd JOIN students s ON s.student_id = sd.student_id WHERE s.student_code = ?", code);
    }

    private static int scalar(String sql, Object... params) throws Exception {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Returns 0 when the query yields no row, so a missing row reads the same as a
                // zero count.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
