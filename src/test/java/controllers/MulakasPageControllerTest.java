/*
 * Seeds a school with two terms and one grade with two classes and four students. Each of the
 * page's four PDF sheets is then exported through its dialog, and the test checks that exactly one
 * new Desktop file appears, in the expected orientation. That file must list only the chosen
 * class's students with status انتظام, plus the school name and the chosen term. Other tests
 * cancel, export without a class, or export a class with no students, and check that the Desktop
 * listing is unchanged. Each test loads the page afresh and opens the application-modal dialog by
 * firing a page button. It then fills the dialog's combo boxes by position: term at index 0, grade
 * at 2 and class at 3.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Fx;

class MulakasPageControllerTest {

    /**
     * CHOSEN students sit in class 2 with status انتظام. TRANSFERRED sits in the same class with
     * another status, and OTHER is in class 1 of the same grade. Each export must list only
     * CHOSEN.
     */
    private static final String[] CHOSEN = {"سالم بن فهد العتيبي", "خالد بن ناصر الدوسري"};
    private static final String OTHER = "ماجد بن سعد القحطاني";
    private static final String TRANSFERRED = "بندر بن علي الشهري";
    /**
     * Exported files are detected by listing this folder before and after an export.
     */
    private static final File DESKTOP = new File(System.getProperty("user.home"), "Desktop");

    /**
     * Set once in data() and read by student(), by the export helper and by the tests that add an
     * empty class to the same grade.
     */
    private static int safId;
    private static int chosenFaselId;

    /**
     * Runs once for the whole class, so its rows are shared. Tests that need another grade or
     * class insert their own instead of changing these.
     */
    @BeforeAll
    static void data() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        // The folder is created up front; files() still maps a null listing to an empty array.
        DESKTOP.mkdirs();
        int schoolId = insert("INSERT INTO schools (stage_id, school_name) VALUES (2, 'متوسطة الاختبار')");
        insert("INSERT INTO school_terms (school_id, term_order, term_name, weeks_count, start_date) VALUES (?, 1, 'الفصل الدراسي الأول', 13, '2026-08-23')", schoolId);
        insert("INSERT INTO school_terms (school_id, term_order, term_name, weeks_count, start_date) VALUES (?, 2, 'الفصل الدراسي الثاني', 13, '2027-01-10')", schoolId);
        safId = insert("INSERT INTO safs (saf_name, stage_id, saf_order) VALUES ('الأول المتوسط', 2, 7)");
        int otherFaselId = insert("INSERT INTO fasels (saf_id, fasel_num) VALUES (?, 1)", safId);
        // Class 2 is the one the exports choose. Class 1 holds a same-grade student who must not
        // appear.
        chosenFaselId = insert("INSERT INTO fasels (saf_id, fasel_num) VALUES (?, 2)", safId);
        for (String name : CHOSEN) {
            student(name, chosenFaselId, "انتظام");
        }
        student(TRANSFERRED, chosenFaselId, "منقول");
        student(OTHER, otherFaselId, "انتظام");
    }

    /** The loader's hideLoader enables the side menu; give it back to other test classes as startup left it. */
    @Test
    void weeklyAbsenceSheetListsTheChosenClassOnly() throws Exception {
        assertChosenClassOnly(export("weeklyAbsencePdfButton", "سجل الغياب الأسبوعي", true));
    }

    @Test
    void monthlyAbsenceSheetListsTheChosenClassOnly() throws Exception {
        assertChosenClassOnly(export("monthlyAbsencePdfButton", "سجل الغياب الشهري", true));
    }

    @Test
    void portraitSubjectFollowSheetListsTheChosenClassOnly() throws Exception {
        assertChosenClassOnly(export("subjectFollowPortraitPdfButton", "سجل متابعة المواد بالطول", false));
    }

    @Test
    void landscapeSubjectFollowSheetListsTheChosenClassOnly() throws Exception {
        assertChosenClassOnly(export("subjectFollowLandscapePdfButton", "سجل متابعة المواد بالعرض", true));
    }

    @Test
    void cancellingTheDialogWritesNothing() throws Exception {
        // Set.of over the listing gives an order-independent snapshot, so equality means no file
        // was added or removed.
        Set<File> before = Set.of(files());
        MulakasPageController page = Fx.loadPage("/views/MulakasPage.fxml");
        Stage dialog = openDialog(page, "weeklyAbsencePdfButton");
        Fx.run(() -> button(dialog, "إلغاء").fire());
        Fx.waitFor(() -> !dialog.isShowing(), 10000);
        Fx.settle();
        assertEquals(before, Set.of(files()));
    }

    @Test
    void exportWithNoClassChosenKeepsTheDialogOpen() throws Exception {
        // A grade with no classes leaves the class combo without a choice, so export validation
        // fails with its prompt message.
        int emptySafId = insert("INSERT INTO safs (saf_name, stage_id, saf_order) VALUES ('الثالث المتوسط', 2, 9)");
        Set<File> before = Set.of(files());
        MulakasPageController page = Fx.loadPage("/views/MulakasPage.fxml");
        Fx.clearMessage();
        Stage dialog = openDialog(page, "monthlyAbsencePdfButton");
        Fx.run(() -> {
            select(combos(dialog).get(2), emptySafId);
            button(dialog, "تصدير PDF").fire();
        });
        Fx.waitFor(() -> message().contains("اختر الفصل الدراسي والفترة والصف والفصل"), 10000);
        // The dialog must still be showing after the failed export; it is then cancelled so later
        // tests start with no modal dialog open.
        assertTrue(Fx.call(dialog::isShowing));
        Fx.run(() -> button(dialog, "إلغاء").fire());
        Fx.waitFor(() -> !dialog.isShowing(), 10000);
        assertEquals(before, Set.of(files()));
    }

    @Test
    void classWithNoStudentsWritesNoFile() throws Exception {
        // Class 3 of the seeded grade has no students, so the export reaches the no-names message
        // and must not write a file.
        int emptyFaselId = insert("INSERT INTO fasels (saf_id, fasel_num) VALUES (?, 3)", safId);
        Set<File> before = Set.of(files());
        MulakasPageController page = Fx.loadPage("/views/MulakasPage.fxml");
        Fx.clearMessage();
        Stage dialog = openDialog(page, "subjectFollowPortraitPdfButton");
        Fx.run(() -> {
            select(combos(dialog).get(2), safId);
            select(combos(dialog).get(3), emptyFaselId);
            button(dialog, "تصدير PDF").fire();
        });
        Fx.waitFor(() -> message().contains("لا توجد أسماء طلاب"), 30000);
        assertEquals(before, Set.of(files()));
    }

    /**
     * The name checks prove the filter by class and status, the school name proves the header, and
     * the word from the second term's name proves the chosen term reached the sheet.
     */
    private static void assertChosenClassOnly(String text) {
        for (String name : CHOSEN) {
            assertTrue(text.contains(name), name + " missing:\n" + text);
        }
        assertFalse(text.contains(OTHER), text);
        assertFalse(text.contains(TRANSFERRED), text);
        assertTrue(text.contains("متوسطة الاختبار"), text);
        assertTrue(text.contains("الثاني"), text);
    }

    /** Opens the page, picks term 2, the grade and class 2 in the dialog, exports; returns the PDF text. */
    private static String export(String button, String filePrefix, boolean landscape) throws Exception {
        // Snapshot taken before the page loads so any file this export writes counts as new.
        Set<File> before = Set.of(files());
        MulakasPageController page = Fx.loadPage("/views/MulakasPage.fxml");
        Fx.clearMessage();
        Stage dialog = openDialog(page, button);
        Fx.run(() -> {
            List<ComboBox<?>> combos = combos(dialog);
            ComboBox<?> terms = combos.get(0);
            // Selects the term by comparing each item's toString with the second term's name;
            // indexOf gives -1 if that name is missing.
            terms.getSelectionModel().select(terms.getItems().stream()
                    .map(Object::toString).collect(Collectors.toList()).indexOf("الفصل الدراسي الثاني"));
            select(combos.get(2), safId);
            select(combos.get(3), chosenFaselId);
            button(dialog, "تصدير PDF").fire();
        });
        // Waits up to 60 seconds for the success message, since PDF generation runs before it
        // appears.
        Fx.waitFor(() -> message().contains("بنجاح"), 60000);
        List<File> made = Arrays.stream(files()).filter(f -> !before.contains(f)).collect(Collectors.toList());
        // Exactly one new file is expected; more would mean a stray or duplicate export.
        assertEquals(1, made.size());
        // The file name starts with the sheet's prefix, then the grade name and the class number,
        // which ties the file to the dialog's choices.
        assertTrue(made.get(0).getName().startsWith(filePrefix + " - الأول المتوسط - فصل 2"), made.get(0).getName());
        try (PDDocument pdf = Loader.loadPDF(made.get(0))) {
            PDRectangle box = pdf.getPage(0).getMediaBox();
            // Width greater than height means landscape; only the portrait subject sheet passes
            // false.
            assertEquals(landscape, box.getWidth() > box.getHeight());
            return new PDFTextStripper().getText(pdf);
        }
    }

    private static String message() {
        try {
            return Fx.lastMessage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Stage openDialog(MulakasPageController page, String button) throws Exception {
        Button b = (Button) Fx.field(page, button);
        // Fired through runLater so the test thread stays free to poll for the dialog the button
        // opens.
        Platform.runLater(b::fire);
        Fx.waitFor(() -> dialog() != null, 20000);
        return Fx.call(MulakasPageControllerTest::dialog);
    }

    private static Stage dialog() {
        for (Window w : Window.getWindows()) {
            // Returns the first showing application-modal Stage, so only one such dialog may be
            // open at a time.
            if (w instanceof Stage && w.isShowing() && ((Stage) w).getModality() == Modality.APPLICATION_MODAL) {
                return (Stage) w;
            }
        }
        return null;
    }

    /**
     * Combo boxes come back in the order lookupAll yields them, which the fixed index positions
     * used by the tests rely on.
     */
    private static List<ComboBox<?>> combos(Stage dialog) {
        return dialog.getScene().getRoot().lookupAll(".combo-box").stream()
                .map(n -> (ComboBox<?>) n).collect(Collectors.toList());
    }

    private static Button button(Stage dialog, String text) {
        for (Node n : dialog.getScene().getRoot().lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Matches items by a private int field named id that is declared on the item's own class.
     * getDeclaredField does not search superclasses, so a missing field becomes a
     * RuntimeException. When no item matches, an AssertionError is thrown.
     */
    private static void select(ComboBox<?> combo, int id) {
        for (Object item : combo.getItems()) {
            try {
                java.lang.reflect.Field f = item.getClass().getDeclaredField("id");
                f.setAccessible(true);
                if (f.getInt(item) == id) {
                    combo.getSelectionModel().select(combo.getItems().indexOf(item));
                    return;
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no item " + id);
    }

    private static File[] files() {
        File[] list = DESKTOP.listFiles();
        // listFiles returns null when the folder is missing or unreadable; an empty array keeps
        // the Set.of snapshots working.
        return list == null ? new File[0] : list;
    }

    /**
     * Links the student to the shared safId, so it must run after data() has set that field.
     */
    private static void student(String name, int faselId, String status) throws Exception {
        int studentId = insert("INSERT INTO students (student_name) VALUES (?)", name);
        insert("INSERT INTO student_details (student_id, saf_id, fasel_id, status) VALUES (?, ?, ?, ?)",
                studentId, safId, faselId, status);
    }

    /**
     * last_insert_rowid is read on the same connection as the insert, because the value is per
     * connection and another connection would not see it.
     */
    private static int insert(String sql, Object... params) throws Exception {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT last_insert_rowid()")) {
                return rs.getInt(1);
            }
        }
    }
}
