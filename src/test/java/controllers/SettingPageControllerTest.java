/*
 * Drives the settings page controller end to end against its SQLite database and checks the
 * results with plain SQL queries. Each test loads the page, builds an Excel input with Apache POI
 * where needed, calls a handler through Fx reflection, and waits for the page's status message
 * before querying. Fx.clearMessage always comes before the action so that waitMessage cannot match
 * text left by an earlier step. Tests share one database and output folder, so each one that
 * depends on prior rows either deletes them first or runs an import that replaces them.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helpers.Teacher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Fx;

class SettingPageControllerTest {

    /**
     * FXML resource loaded afresh by every test, so each test gets a new controller reading the
     * current database.
     */
    private static final String PAGE = "/views/SettingPage.fxml";
    /**
     * Every workbook the tests build or export is saved here and reused by name, so later saves
     * overwrite earlier files.
     */
    private static final Path DIR = Path.of("target", "setting-files");
    // Report layouts read by importFiles_Tow: title, school, status, grade, path, class cells
    // (row, col), then code and name columns, then the code and name columns for الثالث الثانوي.
    private static final int[] REPORT_ONE = {22, 25, 14, 33, 5, 3, 9, 3, 12, 3, 16, 2, 29, 36, 31, 37};
    /**
     * Same order as REPORT_ONE, with different cells, so the import must recognise both layouts.
     */
    private static final int[] REPORT_TWO = {21, 29, 15, 37, 3, 3, 6, 3, 11, 3, 14, 2, 33, 40, 35, 41};

    @BeforeAll
    static void openDashboard() throws Exception {
        // Opened once for the whole class; the school-name test later reads its header label.
        Fx.dashboard();
        // save and the export both write here, and FileOutputStream does not create missing
        // folders.
        Files.createDirectories(DIR);
    }

    @Test
    void guidanceFileImportFillsGradesClassesStudentsAndSchool() throws Exception {
        // Import from the guidance file the fixture builds: four rows, one with an empty code,
        // which should be skipped, leaving three students.
        SettingPageController page = Fx.loadPage(PAGE);
        File file = sampleGuidance();
        String chosen = stamp(file);
        importGuidance(page, file);
        assertEquals("2", one("SELECT COUNT(*) FROM safs WHERE stage_id = 2"));
        // Grade cells "0710" and "0810" are expected to become grades with orders 7 and 8, listed
        // by name.
        assertEquals("الأول المتوسط|7,الثاني المتوسط|8", one("SELECT GROUP_CONCAT(saf_name || '|' || saf_order) FROM safs"));
        assertEquals("2", one("SELECT COUNT(*) FROM fasels"));
        assertEquals("3", one("SELECT COUNT(*) FROM students"));
        assertEquals("3", one("SELECT COUNT(*) FROM student_details WHERE saf_id IS NOT NULL AND fasel_id IS NOT NULL"));
        // The file holds the name with a hamza on the first letter and the query uses the plain
        // letter, so the import is expected to store the name normalised.
        assertEquals("0501111111", one("SELECT sd.phone FROM student_details sd JOIN students s ON s.student_id = sd.student_id WHERE s.student_name = 'احمد محمد'"));
        // This student's code was written as a numeric cell (a long stored as a double), so the
        // import must read it back as the ten digits with no decimal part.
        assertEquals("ابراهيم سالم|الثاني المتوسط|2", one("SELECT s.student_name || '|' || sf.saf_name || '|' || f.fasel_num FROM students s "
                + "JOIN student_details sd ON sd.student_id = s.student_id JOIN safs sf ON sf.saf_id = sd.saf_id "
                + "JOIN fasels f ON f.fasel_id = sd.fasel_id WHERE s.student_code = '1100000002'"));
        // School name from C4 and stage 2 from C5 of the first sheet.
        assertEquals("1|متوسطة الاختبار|2|المرحلة المتوسطة", one("SELECT COUNT(*) || '|' || school_name || '|' || stage_id || '|' || school_type FROM schools"));
        Label header = (Label) Fx.field(Fx.dashboard(), "dashboardSchoolNameLabel");
        // The dashboard header is refreshed asynchronously, so it is polled rather than read at
        // once.
        Fx.waitFor(() -> "متوسطة الاختبار".equals(header.getText()), 5000);
        // Reading the chosen file must leave it as it was.
        assertEquals(chosen, stamp(file));
    }

    @Test
    void filesInTheWrongLayoutGiveThePageWarningAndKeepTheData() throws Exception {
        SettingPageController page = Fx.loadPage(PAGE);
        // Seeds three students and a school so the check afterwards can show that the failed
        // imports left them in place.
        importGuidance(page, sampleGuidance());

        Fx.clearMessage();
        // Same layout, but B4 holds a different label, which the page uses to reject the file.
        Fx.invoke(page, "importFile", guidanceFile("wrong.xlsx", "بيانات أخرى", new Object[] {"", 1, "0710", "طالب", "1"}));
        waitMessage("الملف غير صحيح .. تأكد من رفع ملف الإرشاد الطلابي الصحيح .");

        Workbook plain = new XSSFWorkbook();
        put(plain.createSheet(), 0, 0, "ورقة بلا عنوان");
        // One valid report file paired with one sheet missing the report title: the whole batch
        // must be refused, not just the bad file.
        List<File> files = List.of(reportFileOne(), save(plain, "plain.xlsx"));
        Fx.clearMessage();
        Fx.invoke(page, "importFiles_Tow", files);
        waitMessage("الملفات او واحد على الاقل غير صحيح .. تأكد من رفع الملفات الصحيحة .");
        // Both imports stop before touching the database or roll the clearing back.
        assertEquals("3|متوسطة الاختبار", one("SELECT (SELECT COUNT(*) FROM students) || '|' || (SELECT school_name FROM schools)"));
    }

    @Test
    void reportFilesImportStudentsWithStatusPathAndSchool() throws Exception {
        SettingPageController page = Fx.loadPage(PAGE);
        Workbook two = new XSSFWorkbook();
        // Second file in the other layout; its school name differs from the first file's, and the
        // schools check below expects the first file's name.
        reportSheet(two, REPORT_TWO, "ثانوية أخرى", "تعليم الكتروني", "الثاني الثانوي", "مسار الصحة والحياة", 3, "1300000004", "سعد ناصر");
        Fx.clearMessage();
        Fx.invoke(page, "importFiles_Tow", List.of(reportFileOne(), save(two, "report-two.xlsx")));
        waitMessage("تم إدراج قاعدة البيانات بنجاح .");
        assertEquals("4", one("SELECT COUNT(*) FROM students"));
        // Rows in insertion order: the status "منتسب كلي" is expected as "منتسب", the grade "الصف
        // الثالث الثانوي" as "الثالث الثانوي", and "تعليم الكتروني" as "التعليم الإلكتروني".
        assertEquals("الأول الثانوي|1|منتظم|المسار العام,الأول الثانوي|1|منتظم|المسار العام,"
                + "الثالث الثانوي|2|منتسب|المسار العام,الثاني الثانوي|3|التعليم الإلكتروني|مسار الصحة والحياة",
                one("SELECT GROUP_CONCAT(x) FROM (SELECT sf.saf_name || '|' || f.fasel_num || '|' || sd.status || '|' || sd.general_path AS x "
                        + "FROM student_details sd JOIN safs sf ON sf.saf_id = sd.saf_id JOIN fasels f ON f.fasel_id = sd.fasel_id ORDER BY sd.id)"));
        assertEquals("عمر خالد", one("SELECT student_name FROM students WHERE student_code = '1300000003'"));
        assertEquals("1|ثانوية الاختبار|3|المرحلة الثانوية", one("SELECT COUNT(*) || '|' || school_name || '|' || stage_id || '|' || school_type FROM schools"));
    }

    @Test
    void phoneImportFillsPhonesOfImportedStudentsByCode() throws Exception {
        SettingPageController page = Fx.loadPage(PAGE);
        Fx.clearMessage();
        // Seeds three high-school students with codes 1300000001 to 1300000003 and no phones.
        Fx.invoke(page, "importFiles_Tow", List.of(reportFileOne()));
        waitMessage("تم إدراج قاعدة البيانات بنجاح .");

        // Three rows: a known code with a phone, a known code with an empty phone, and a code not
        // in the database, which must add no student.
        File phones = guidanceFile("phones.xlsx", "اسم المدرسة", new Object[] {"0551234567", 1, "1310", "فهد سعد", "1300000001"},
                new Object[] {"", 1, "1310", "محمد علي", "1300000002"}, new Object[] {"0559999999", 1, "1310", "غير موجود", "1999999999"});
        String chosen = stamp(phones);
        Fx.clearMessage();
        Fx.invoke(page, "importPhoneNumbers", phones);
        waitMessage("تم إضافة أرقام الجوال لطلاب الثانوي بنجاح .");
        assertEquals(chosen, stamp(phones));
        // Only the first student gains a phone; the join still yields three rows, so the unknown
        // code created nothing.
        assertEquals("1300000001|0551234567,1300000002|,1300000003|", one("SELECT GROUP_CONCAT(s.student_code || '|' || COALESCE(sd.phone, '')) "
                + "FROM students s JOIN student_details sd ON sd.student_id = s.student_id"));
    }

    @Test
    void exportWritesTheStudentsToAnExcelFile() throws Exception {
        SettingPageController page = Fx.loadPage(PAGE);
        importGuidance(page, sampleGuidance());
        File out = DIR.resolve("export.xlsx").toFile();
        // Removed first so the assertions read this run's export, not a file left by an earlier
        // run.
        Files.deleteIfExists(out.toPath());
        Fx.clearMessage();
        Fx.invoke(page, "exportDatabaseToExcel", out);
        waitMessage("تم تصدير قاعدة البيانات بنجاح .");
        try (Workbook wb = new XSSFWorkbook(out)) {
            Sheet sheet = wb.getSheetAt(0);
            // rowText reads five string cells, so an empty phone must still be written as an empty
            // text cell, not left out.
            assertEquals("رقم الهوية|الإسم الرباعي|الصف|الفصل|رقم الجوال", rowText(sheet.getRow(0)));
            // Last row index 3 means the header plus three students; the student with no code was
            // not exported.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("1100000001|احمد محمد|الأول المتوسط|1|0501111111", rowText(sheet.getRow(1)));
            assertEquals("1100000003|خالد فهد|الأول المتوسط|1|", rowText(sheet.getRow(2)));
            // Expected order puts both first-grade students ahead of the second-grade one, unlike
            // their order in the guidance file.
            assertEquals("1100000002|ابراهيم سالم|الثاني المتوسط|2|0502222222", rowText(sheet.getRow(3)));
        }
    }

    @Test
    void clearingEmptiesTheSchoolTablesAndKeepsTeachers() throws Exception {
        SettingPageController page = Fx.loadPage(PAGE);
        importGuidance(page, sampleGuidance());
        Fx.sql("DELETE FROM teachers");
        Fx.sql("INSERT INTO teachers(teacher_name, phone) VALUES('معلم باق', '')");
        // A bus row proves the clearing reaches buses too, while the single teacher row must
        // survive.
        Fx.sql("INSERT INTO buses(bus_number, seats_count) VALUES('1', 10)");
        Fx.clearMessage();
        Button clear = (Button) Fx.field(page, "clearDatabaseButton");
        // Queued and not awaited, so the test thread can find and confirm the dialog the button
        // opens.
        Platform.runLater(clear::fire);
        press(modal(), "تأكيد");
        waitMessage("تم مسح القاعدة بنجاح .");
        assertEquals("0", one("SELECT (SELECT COUNT(*) FROM students) + (SELECT COUNT(*) FROM student_details) + (SELECT COUNT(*) FROM safs) "
                + "+ (SELECT COUNT(*) FROM fasels) + (SELECT COUNT(*) FROM schools) + (SELECT COUNT(*) FROM buses)"));
        assertEquals("1", one("SELECT COUNT(*) FROM teachers"));

        // With no students the export stops before its file chooser and the phone import refuses.
        Fx.clearMessage();
        // Handler called with a null event; with no students it must show its message without
        // opening a file chooser.
        Fx.run(() -> call(page, "exportButtonHandler"));
        waitMessage("لا توجد بيانات لتصديرها.");
        Fx.clearMessage();
        // A valid-looking phone file with no rows; the refusal comes from the empty students
        // table.
        Fx.invoke(page, "importPhoneNumbers", guidanceFile("phones-empty.xlsx", "اسم المدرسة"));
        waitMessage("يجب تحميل ملفات كشف بيانات الطلاب أولا ثم ملف الإرشاد الطلابي.");
    }

    @Test
    void teacherIsAddedAndADuplicateNameRefused() throws Exception {
        Fx.sql("DELETE FROM teachers");
        Fx.sql("INSERT INTO teachers(teacher_name, phone) VALUES('سالم أحمد', '0500000001')");
        SettingPageController page = Fx.loadPage(PAGE);
        // Opens the add dialog on the FX thread without waiting, so modal() can find it.
        Platform.runLater(() -> call(page, "teacher_adding_button_Handeller"));
        Parent dialog = modal();
        // Dialog fields in lookup order: name first, phone second.
        List<TextField> fields = textFields(dialog);
        Fx.run(() -> fields.get(0).setText("سالم أحمد"));
        Fx.clearMessage();
        press(dialog, "موافق");
        waitMessage("اسم المعلم/ة موجود !");
        // A refused duplicate must leave the dialog open so the user can correct the name.
        assertTrue(Fx.call(() -> dialog.getScene().getWindow().isShowing()));

        Fx.run(() -> {
            fields.get(0).setText("نورة علي");
            fields.get(1).setText("0500000002");
        });
        press(dialog, "موافق");
        waitMessage("تم إضافة المعلم/ة بنجاح.");
        assertEquals("0500000002", one("SELECT phone FROM teachers WHERE teacher_name = 'نورة علي'"));
        // Count label and table both refresh after the insert; the table lists the teachers in
        // this order.
        assertEquals("2|سالم أحمد,نورة علي", Fx.call(() -> teacherNum(page) + "|" + teacherNames(page)));
    }

    @Test
    void teacherIsEditedFromTheSelectedRow() throws Exception {
        Fx.sql("DELETE FROM teachers");
        Fx.sql("INSERT INTO teachers(teacher_name, phone) VALUES('معلم قديم', '0500000003')");
        SettingPageController page = Fx.loadPage(PAGE);
        // The edit handler works on the selected row, so one must be selected before it opens.
        Fx.run(() -> table(page).getSelectionModel().select(0));
        Platform.runLater(() -> call(page, "teacher_edit_button_Handeller"));
        Parent dialog = modal();
        List<TextField> fields = textFields(dialog);
        // The dialog opens filled with the selected teacher's stored name and phone.
        assertEquals("معلم قديم|0500000003", Fx.call(() -> fields.get(0).getText() + "|" + fields.get(1).getText()));
        Fx.run(() -> {
            fields.get(0).setText("معلم جديد");
            fields.get(1).setText("0500000004");
        });
        Fx.clearMessage();
        press(dialog, "موافق");
        waitMessage("تم تعديل المعلم/ة بنجاح.");
        assertEquals("معلم جديد|0500000004", one("SELECT teacher_name || '|' || phone FROM teachers"));
        assertEquals("معلم جديد", Fx.call(() -> teacherNames(page)));
    }

    @Test
    void teacherIsDeletedAfterConfirmAndTheCountFollows() throws Exception {
        Fx.sql("DELETE FROM teachers");
        // Two teachers whose names start with different letters, so row 0 is a fixed, known
        // teacher.
        Fx.sql("INSERT INTO teachers(teacher_name, phone) VALUES('أ معلم أول', ''), ('ب معلم ثان', '')");
        SettingPageController page = Fx.loadPage(PAGE);
        Fx.run(() -> table(page).getSelectionModel().select(0));
        Fx.clearMessage();
        Platform.runLater(() -> call(page, "teacher_delete_button_Handeller"));
        press(modal(), "تأكيد");
        waitMessage("تم حذف المعلم/ة بنجاح.");
        assertEquals("ب معلم ثان", one("SELECT GROUP_CONCAT(teacher_name) FROM teachers"));
        assertEquals("1|ب معلم ثان", Fx.call(() -> teacherNum(page) + "|" + teacherNames(page)));
    }

    @Test
    void teachersAreImportedFromTheExcelListReplacingTheOldOnes() throws Exception {
        Fx.sql("DELETE FROM teachers");
        Fx.sql("INSERT INTO teachers(teacher_name, phone) VALUES('معلم سابق', '')");
        SettingPageController page = Fx.loadPage(PAGE);
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        // Header row 14 with names in column 21 and phones in column 5; the data rows follow.
        put(sheet, 14, 21, "الإسم");
        put(sheet, 14, 5, "الجوال");
        put(sheet, 15, 21, "خالد سعد");
        put(sheet, 15, 5, "0501230001");
        // A row with a phone but no name, expected to be skipped.
        put(sheet, 16, 5, "0501230002");
        // A name with no phone, expected to be stored with an empty phone.
        put(sheet, 17, 21, "بدر فهد");
        File file = save(wb, "teachers.xlsx");
        String chosen = stamp(file);
        Fx.clearMessage();
        Fx.invoke(page, "teacherImportFile", file);
        waitMessage("تم إدراج اسماء المعلمين بنجاح .");
        assertEquals(chosen, stamp(file));
        // The earlier teacher is gone, so the import replaces the list rather than appending to
        // it.
        assertEquals("خالد سعد|0501230001,بدر فهد|", one("SELECT GROUP_CONCAT(teacher_name || '|' || phone) FROM teachers"));
        Fx.waitFor(() -> "2".equals(teacherNum(page)), 5000);
        // The table shows the names in a different order than they were stored.
        assertEquals("بدر فهد,خالد سعد", Fx.call(() -> teacherNames(page)));
    }

    @Test
    void principalNamesAndTermsAreSavedAndShownOnReopening() throws Exception {
        Fx.sql("DELETE FROM school_terms");
        Fx.sql("DELETE FROM schools");
        // A school row must exist for the principal and vice principal to be saved against.
        Fx.sql("INSERT INTO schools(stage_id, school_type, school_name) VALUES(2, 'المرحلة المتوسطة', 'مدرسة')");
        SettingPageController page = Fx.loadPage(PAGE);
        Fx.run(() -> {
            field(page, "schoolPrincipalField", TextField.class).setText("عبدالله المدير");
            field(page, "schoolVicePrincipalField", TextField.class).setText("سعيد الوكيل");
        });
        Fx.clearMessage();
        Fx.run(() -> call(page, "saveSchoolAdminButton_Handeller"));
        waitMessage("تم حفظ بيانات إدارة المدرسة بنجاح.");

        Fx.run(() -> {
            // Combo values are strings, and they are read back as strings on reopening.
            field(page, "firstSemesterWeeksCombo", ComboBox.class).setValue("18");
            field(page, "secondSemesterWeeksCombo", ComboBox.class).setValue("20");
            field(page, "firstSemesterStartDatePicker", DatePicker.class).setValue(LocalDate.of(2026, 8, 23));
            field(page, "secondSemesterStartDatePicker", DatePicker.class).setValue(LocalDate.of(2027, 1, 10));
        });
        Fx.clearMessage();
        Fx.run(() -> call(page, "saveSchoolTermButton_Handeller"));
        waitMessage("تم حفظ البيانات بنجاح.");
        // Two terms saved in order 1 and 2 with their week counts and ISO start dates.
        assertEquals("1|الفصل الدراسي الأول|18|2026-08-23,2|الفصل الدراسي الثاني|20|2027-01-10",
                one("SELECT GROUP_CONCAT(term_order || '|' || term_name || '|' || weeks_count || '|' || start_date) FROM school_terms"));

        // A second load proves the fields are filled from the database, not kept in the first
        // controller.
        SettingPageController again = Fx.loadPage(PAGE);
        assertEquals("عبدالله المدير|سعيد الوكيل|18|20|2026-08-23|2027-01-10", Fx.call(() -> String.join("|",
                field(again, "schoolPrincipalField", TextField.class).getText(),
                field(again, "schoolVicePrincipalField", TextField.class).getText(),
                (String) field(again, "firstSemesterWeeksCombo", ComboBox.class).getValue(),
                (String) field(again, "secondSemesterWeeksCombo", ComboBox.class).getValue(),
                String.valueOf(field(again, "firstSemesterStartDatePicker", DatePicker.class).getValue()),
                String.valueOf(field(again, "secondSemesterStartDatePicker", DatePicker.class).getValue()))));
    }

    // ---- files in the layouts the page reads ----

    /** Guidance workbook: sheet 0 label B4, name C4, stage C5; sheet 1 from row 5: B phone, C class, D grade, E name, F code. */
    private static File guidanceFile(String name, String label, Object[]... students) throws Exception {
        // Data sheet layout: header in F4, then one row per student from row 5 with columns B to F
        // holding phone, class, grade, name and code, in the array's order.
        Workbook wb = new XSSFWorkbook();
        Sheet info = wb.createSheet("المدرسة");
        // B4 holds the label the page checks; passing another label builds a file the page should
        // refuse.
        put(info, 3, 1, label);
        put(info, 3, 2, "متوسطة الاختبار");
        // Stage stored as a number, so the page reads a numeric cell in C5.
        put(info, 4, 2, 2);
        Sheet data = wb.createSheet("الطلاب");
        put(data, 3, 5, "رقم الهوية");
        for (int i = 0; i < students.length; i++) {
            // Each student array must hold at least five items; more are ignored, fewer throw.
            for (int c = 0; c < 5; c++) {
                put(data, 4 + i, 1 + c, students[i][c]);
            }
        }
        return save(wb, name);
    }

    private static File sampleGuidance() throws Exception {
        // The fourth row has an empty code and must not become a student; the second holds its
        // code as a number.
        return guidanceFile("guidance.xlsx", "اسم المدرسة",
                new Object[] {"0501111111", 1, "0710", "أحمد محمد", "1100000001"},
                new Object[] {"0502222222", 2, "0810", "إبراهيم سالم", 1100000002L},
                new Object[] {"", 1, "0710", "خالد فهد", "1100000003"},
                new Object[] {"0503333333", 1, "0710", "بلا هوية", ""});
    }

    /**
     * Runs the guidance import and blocks until its success message, so later queries see the
     * committed rows.
     */
    private static void importGuidance(SettingPageController page, File file) throws Exception {
        Fx.clearMessage();
        Fx.invoke(page, "importFile", file);
        waitMessage("تم إدراج قاعدة البيانات بنجاح .");
    }

    /** Report file in layout one: a الأول الثانوي sheet and a الثالث الثانوي sheet (its own code and name columns). */
    private static File reportFileOne() throws Exception {
        Workbook wb = new XSSFWorkbook();
        // The first sheet holds the school name, status, grade and path for two students in class
        // 1.
        reportSheet(wb, REPORT_ONE, "ثانوية الاختبار", "منتظم", "الأول الثانوي", "المسار العام", 1,
                "1300000001", "فهد سعد", "1300000002", "محمد علي");
        // An empty school cell on the third-grade sheet leaves the school to the first sheet.
        reportSheet(wb, REPORT_ONE, "", "منتسب كلي", "الصف الثالث الثانوي", "المسار العام", 2, "1300000003", "عمر خالد");
        return save(wb, "report-one.xlsx");
    }

    /**
     * Writes the layout cells named in t, then the code and name pairs on rows 26, 28, 30 and so
     * on, since i steps by two; an odd-length list throws at i + 1.
     */
    private static void reportSheet(Workbook wb, int[] t, String school, String status, String grade, String path, int fasel, String... codesAndNames) {
        Sheet s = wb.createSheet();
        put(s, t[0], t[1], "كشف بيانات الطلاب");
        put(s, t[2], t[3], school);
        put(s, t[4], t[5], status);
        put(s, t[6], t[7], grade);
        put(s, t[8], t[9], path);
        put(s, t[10], t[11], fasel);
        // Third-grade sheets keep codes and names in their own columns, t[14] and t[15], instead
        // of t[12] and t[13].
        boolean third = grade.contains("الثالث الثانوي");
        for (int i = 0; i < codesAndNames.length; i += 2) {
            put(s, 26 + i, t[third ? 14 : 12], codesAndNames[i]);
            put(s, 26 + i, t[third ? 15 : 13], codesAndNames[i + 1]);
        }
    }

    private static void put(Sheet sheet, int row, int col, Object value) {
        // Reuses an existing row so that several cells in one row, such as a header label and a
        // value, do not replace each other.
        Row r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        if (value instanceof Number) {
            // Numbers are stored as numeric cells; any other value is cast to String, so a
            // non-string object throws ClassCastException.
            r.createCell(col).setCellValue(((Number) value).doubleValue());
        } else {
            r.createCell(col).setCellValue((String) value);
        }
    }

    private static File save(Workbook wb, String name) throws Exception {
        File file = DIR.resolve(name).toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        // Closing after writing releases the in-memory workbook; the file stays on disk.
        wb.close();
        return file;
    }

    /** Modification time and content: an import must read the chosen file, not write it back. */
    private static String stamp(File file) throws Exception {
        // Combines the last-modified time with a hash of the bytes, so a rewrite that keeps either
        // one unchanged still changes the stamp.
        return Files.getLastModifiedTime(file.toPath()) + "/" + Arrays.hashCode(Files.readAllBytes(file.toPath()));
    }

    private static String rowText(Row row) {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < 5; c++) {
            // Expects five string cells in the row; a missing cell throws NullPointerException and
            // a numeric one throws from POI.
            sb.append(c == 0 ? "" : "|").append(row.getCell(c).getStringCellValue());
        }
        return sb.toString();
    }

    // ---- page, dialogs, database ----

    private static String one(String sql) throws Exception {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // First column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void waitMessage(String text) throws Exception {
        // Polls for up to 15 seconds; a failure inside lastMessage is rethrown unchecked because
        // the predicate cannot throw checked exceptions.
        Fx.waitFor(() -> {
            try {
                return Fx.lastMessage().equals(text);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000);
    }

    private static Parent modal() throws Exception {
        // Waits up to 10 seconds for a dialog to appear, then reads its root on the FX thread.
        Fx.waitFor(() -> modalRoot() != null, 10000);
        return Fx.call(SettingPageControllerTest::modalRoot);
    }

    private static Parent modalRoot() {
        for (Window w : Window.getWindows()) {
            // Only showing application-modal stages count, so the dashboard and page windows are
            // passed over; the first match is returned.
            if (w instanceof Stage && w.isShowing() && ((Stage) w).getModality() == Modality.APPLICATION_MODAL) {
                return w.getScene().getRoot();
            }
        }
        return null;
    }

    private static void press(Parent dialog, String text) throws Exception {
        // Finds buttons by style class and presses the first whose text matches; no match throws
        // NoSuchElementException.
        Fx.run(() -> dialog.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire());
    }

    private static List<TextField> textFields(Parent dialog) throws Exception {
        return Fx.call(() -> dialog.lookupAll(".text-field").stream().map(TextField.class::cast).collect(Collectors.toList()));
    }

    private static void call(Object page, String handler) {
        try {
            // The cast makes null a single argument, as for an event parameter, instead of a null
            // varargs array.
            Fx.invoke(page, handler, (Object) null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T field(Object page, String name, Class<T> type) {
        try {
            // Looks up a private controller field by name; a wrong type fails here with
            // ClassCastException.
            return type.cast(Fx.field(page, name));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static TableView<Teacher> table(SettingPageController page) {
        return field(page, "teacherTable", TableView.class);
    }

    private static String teacherNum(SettingPageController page) {
        return field(page, "teacherNum", Label.class).getText();
    }

    private static String teacherNames(SettingPageController page) {
        // Names joined in the table's current display order, which the assertions compare against.
        return table(page).getItems().stream().map(Teacher::getName).collect(Collectors.joining(","));
    }
}
