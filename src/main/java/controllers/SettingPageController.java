/*
 * A JavaFX controller for the settings page that rebuilds a school's student data in SQLite from
 * Excel workbooks, exports students to a new workbook, and manages teachers, principal names and
 * the two school terms. The guidance-file and report-file imports each wipe the same operational
 * tables and reset their id counters. They then pass sheet rows through getOrCreateSafId,
 * getOrCreateFaselId, insertStudent and insertStudentDetails, while updateSchoolByDetectedStage
 * sets the school's stage from the grades it recognises. Long imports and the export go through
 * the dashboard's runWithLoader, and their dialogs are posted with Platform.runLater. Every
 * message and confirm goes through the dashboard that getDashboard resolves. The term date pickers
 * show Hijri dates with custom day cells and a popup header rebuilt from the visible Gregorian
 * month.
 */
package controllers;

import helpers.Teacher;
import helpers.whatsapp.WhatsAppSavedContentStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

import main.HasMainController;
import main.SqliteConnection;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SettingPageController implements Initializable, HasMainController {

    /**
     * Passed to POI's ZipSecureFile in the static block, which runs once when the class loads.
     * Those setters are static, so the raised entry limit applies to every workbook the JVM opens
     * afterwards, not only the ones opened here.
     */
    private static final int EXCEL_MAX_FILE_COUNT = 10_000;

    static {
        // لحماية استيراد ملفات Excel الكبيرة من تجاوز حد الفحص الافتراضي
        ZipSecureFile.setMaxFileCount(EXCEL_MAX_FILE_COUNT);
        // Lowers the smallest compression ratio POI's zip guard accepts, so workbooks with very
        // highly compressed parts open instead of failing. teacherImportFile sets the same value
        // again before reading.
        ZipSecureFile.setMinInflateRatio(0.001);
    }

    @FXML private Label uploadLabel;
    @FXML private Button uploadButton;
    @FXML private Button uploadButton_Tow;
    @FXML private Button phoneButton;
    @FXML private Button clearDatabaseButton;
    @FXML private Button exportButton;

    @FXML private Label teacherNum;
    @FXML private TableView<Teacher> teacherTable;
    @FXML private TableColumn<Teacher, String> teacherName;
    @FXML private Button teacher_adding_button;
    @FXML private Button teacher_edit_button;
    @FXML private Button teacher_delete_button;
    @FXML private Button teacher_upload_button;
    @FXML private TextField schoolPrincipalField;
    @FXML private TextField schoolVicePrincipalField;
    @FXML private Button saveSchoolAdminButton;

    @FXML private CheckBox semesterFirstCheck;
    @FXML private CheckBox semesterSecondCheck;
    @FXML private ComboBox<String> studyWeeksCombo;
    @FXML private ComboBox<String> firstSemesterWeeksCombo;
    @FXML private ComboBox<String> secondSemesterWeeksCombo;
    @FXML private DatePicker firstSemesterStartDatePicker;
    @FXML private DatePicker secondSemesterStartDatePicker;
    @FXML private CheckBox periodFirstCheck;
    @FXML private CheckBox periodSecondCheck;
    @FXML private Button saveSchoolTermButton;

    /**
     * A single list instance backs the teacher table. showTeacher clears and refills it instead of
     * replacing it, so the table keeps showing the current rows after each reload.
     */
    private final ObservableList<Teacher> teacherOblist = FXCollections.observableArrayList();
    /**
     * Holds the latest multi-selection from the report-file chooser. It is reassigned on every
     * click and handed straight to importFiles_Tow.
     */
    private List<File> list_of_files;
    /**
     * Injected through setMainController. getDashboard prefers it and falls back to the
     * dashboard's active instance.
     */
    private MainDashboardController mainController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The null checks let initialize run even when the loaded layout does not define the
        // control. Later handlers use uploadLabel without such a check.
        if (uploadLabel != null) {
            uploadLabel.setText("جاهز لاستقبال الملفات");
            uploadLabel.setWrapText(false);
            uploadLabel.setMinHeight(Region.USE_PREF_SIZE);
            uploadLabel.setPrefHeight(Region.USE_COMPUTED_SIZE);
            uploadLabel.setMaxHeight(Region.USE_PREF_SIZE);
            uploadLabel.getStyleClass().add("SettingPageController-moved-style-001");
            applyInlineStyle(uploadLabel, "SettingPageController-moved-style-001");
        }
        if (clearDatabaseButton != null) {
            // clearDatabaseButtonHandler has no @FXML annotation, so this setOnAction call is its
            // only wiring.
            clearDatabaseButton.setOnAction(e -> clearDatabaseButtonHandler(e));
        }
        // Runs during loading and reads the database. It adds missing admin columns, fills the
        // term and principal fields, and then loads the teacher list.
        setupTeacherTab();
    }

    /**
     * Called after an import or a clear so the dashboard header reflects the new or emptied
     * schools row. getDashboard throws instead of returning null, so this relies on a dashboard
     * being reachable.
     */
    private void loadSchoolInfo() {
        MainDashboardController dashboard = getDashboard();
        if (dashboard != null) {
            dashboard.refreshDashboardHeader();
        }
    }

    // =========================================================================
    // UTILS SECTION
    // =========================================================================

    private void clearOperationalTables(Connection conn) throws SQLException {
        // Dependent tables are listed before the tables they point to: action tables before their
        // records, student_details before students, fasels before safs, bus_seats before buses,
        // and school_terms (which references schools) before schools. stages, classes and teachers
        // are not in the list, so reference data and teachers survive a wipe.
        clearTables(conn,
                "notifications",
                "attendance_record_actions",
                "attendance_records",
                "behavior_record_actions",
                "behavior_records",
                "letter_records",
                "pledge_records",
                "whatsapp_saved",
                "whatsapp",
                "student_details",
                "students",
                "fasels",
                "safs",
                "school_terms",
                "bus_seats",
                "buses",
                "schools"
        );
    }

    /**
     * Table names are joined into the statement text because SQL placeholders cannot stand for
     * identifiers. The first DELETE that fails throws and leaves the remaining tables untouched.
     */
    private void clearTables(Connection conn, String... tables) throws SQLException {
        for (String table : tables) {
            try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + table)) {
                pstmt.executeUpdate();
            }
        }
    }

    /**
     * Deleting a table's sqlite_sequence row makes its next AUTOINCREMENT id start again at 1. A
     * single prepared statement is reused with a new name for each table. Errors are only printed
     * and never thrown, so an import or clear continues even if this step fails.
     */
    private void resetAutoIncrement(Connection conn, String... tables) {
        String sql = "DELETE FROM sqlite_sequence WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (String table : tables) {
                pstmt.setString(1, table);
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            System.out.println("خطأ عند إعادة تصفير العدادات: " + e.getMessage());
        }
    }

    /**
     * Empties the general WhatsApp files folder but keeps the folder itself. A missing folder, or
     * a listing that returns null, makes this a silent no-op.
     */
    private void clearWhatsappFilesFolder() {
        File folder = WhatsAppSavedContentStore.getGeneralFilesRoot().toFile();
        if (!folder.exists() || !folder.isDirectory()) return;

        File[] files = folder.listFiles();
        if (files == null) return;

        for (File file : files) {
            deleteWhatsappFileOrDirectory(file);
        }
    }

    /**
     * Recurses depth-first so each directory is already empty when its own delete runs, because
     * File.delete refuses a non-empty directory. Failures are only logged, so one locked file
     * never stops the rest of the clear.
     */
    private void deleteWhatsappFileOrDirectory(File file) {
        if (file == null || !file.exists()) return;

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteWhatsappFileOrDirectory(child);
            }
        }

        if (!file.delete()) {
            System.out.println("تعذر حذف ملف واتساب: " + file.getAbsolutePath());
        }
    }

    /**
     * Rewrites stored student names so the two hamza-carrying alef forms become bare alef, using
     * one REPLACE statement for each form. Each statement catches its own error, so a failure in
     * the first still lets the second run, and neither one aborts the caller's transaction.
     */
    private void normalizeStudentNames(Connection conn) {
        String sql1 = "UPDATE students SET student_name = REPLACE(student_name, ?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(sql1)) {
            pstmt.setString(1, "أ"); pstmt.setString(2, "ا");
            pstmt.executeUpdate();
        } catch (SQLException e) { System.out.println("خطأ في التطبيع: " + e.getMessage()); }

        try (PreparedStatement pstmt = conn.prepareStatement(sql1)) {
            pstmt.setString(1, "إ"); pstmt.setString(2, "ا");
            pstmt.executeUpdate();
        } catch (SQLException e) { System.out.println("خطأ في التطبيع: " + e.getMessage()); }
    }

    // =========================================================================
    // EXCEL HELPERS
    // =========================================================================

    private String getCellValueAsString(Cell cell) {
        // Turns any POI cell into trimmed text, and returns "" for a null or blank cell. Numeric
        // cells holding whole numbers lose the trailing ".0", so IDs and class numbers compare as
        // plain digit strings.
        if (cell == null) return "";
        switch (cell.getCellType()) {
            case STRING: return cell.getStringCellValue().trim();
            case NUMERIC:
                double num = cell.getNumericCellValue();
                // For example, 1234567.0 becomes "1234567" through the long cast, while 2.5 stays
                // "2.5".
                return num == Math.floor(num) ? String.valueOf((long) num) : String.valueOf(num).trim();
            case BOOLEAN: return String.valueOf(cell.getBooleanCellValue()).trim();
            // A formula cell is read through its cached result. The string value is tried first,
            // then the numeric value, and "" is returned if both accessors throw.
            case FORMULA:
                try { return cell.getStringCellValue().trim(); }
                catch (Exception e) {
                    try {
                        double fnum = cell.getNumericCellValue();
                        return fnum == Math.floor(fnum) ? String.valueOf((long) fnum) : String.valueOf(fnum).trim();
                    } catch (Exception ex) { return ""; }
                }
            case BLANK: return "";
            default: return cell.toString().trim();
        }
    }

    /**
     * Returns "" when the row does not exist, because getRow gives null for rows that were never
     * written.
     */
    private String getCellValueAsString(Sheet sheet, int rowIdx, int colIdx) {
        Row row = sheet.getRow(rowIdx);
        if (row == null) return "";
        return getCellValueAsString(row.getCell(colIdx));
    }

    /**
     * "" and text that does not parse both give 0. For example "3" gives 3 and "abc" gives 0.
     * Callers treat 0 as "no value".
     */
    private int getCellInt(Sheet sheet, int rowIdx, int colIdx) {
        String value = getCellValueAsString(sheet, rowIdx, colIdx);
        if (value.isEmpty()) return 0;
        try { return Integer.parseInt(value.replace(".0", "").trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Maps the guidance file's numeric stage cell to the Arabic stage label that insertSchool
     * resolves. Any number other than 1, 2 or 3 gives "", and insertSchool then stores stage id 0.
     */
    private String getSchoolStageName(int num) {
        switch (num) {
            case 1: return "المرحلة الابتدائية";
            case 2: return "المرحلة المتوسطة";
            case 3: return "المرحلة الثانوية";
            default: return "";
        }
    }

    /**
     * Uses a substring test, so both the masculine and feminine adjective forms of each stage
     * match. For example, the label returned for stage 2 contains the middle-stage word and yields
     * "Middle".
     */
    private String toEnglishStageName(String arabicStage) {
        if (arabicStage == null) return "";
        if (arabicStage.contains("ابتدائي")) return "Primary";
        if (arabicStage.contains("متوسط")) return "Middle";
        if (arabicStage.contains("ثانوي")) return "Secondary";
        return "";
    }

    private String toArabicStageLabel(String stageName) {
        if (stageName == null) return "";
        switch (stageName.trim()) {
            case "Primary": return "المرحلة الابتدائية";
            case "Middle": return "المرحلة المتوسطة";
            case "Secondary": return "المرحلة الثانوية";
            default: return stageName;
        }
    }

    /**
     * Matches the three English names ignoring case and returns "" for anything else. When a
     * stage_name from the database is passed in, it gives a non-empty type only if that name is
     * literally one of the three.
     */
    private String schoolTypeFromStageName(String englishStage) {
        if ("Primary".equalsIgnoreCase(englishStage)) return "المرحلة الابتدائية";
        if ("Middle".equalsIgnoreCase(englishStage)) return "المرحلة المتوسطة";
        if ("Secondary".equalsIgnoreCase(englishStage)) return "المرحلة الثانوية";
        return "";
    }

    /**
     * Only the first two characters are read. Prefixes "01" to "09" and "13" to "15" map to grade
     * names, and any other prefix, including "10" to "12", gives "". For example, a value starting
     * with "07" maps to the first middle grade. A "" result makes extractStudentData drop the row.
     */
    private String stageNameFromCode(String code) {
        if (code == null) return "";
        String value = code.trim();
        if (value.length() < 2) return "";
        String prefix = value.substring(0, 2);
        switch (prefix) {
            case "01": return "الأول الابتدائي";
            case "02": return "الثاني الابتدائي";
            case "03": return "الثالث الابتدائي";
            case "04": return "الرابع الابتدائي";
            case "05": return "الخامس الابتدائي";
            case "06": return "السادس الابتدائي";
            case "07": return "الأول المتوسط";
            case "08": return "الثاني المتوسط";
            case "09": return "الثالث المتوسط";
            case "13": return "الأول الثانوي";
            case "14": return "الثاني الثانوي";
            case "15": return "الثالث الثانوي";
            default: return "";
        }
    }

    /**
     * Returns the id of the first stages row, in id order, whose normalised name equals the input,
     * contains it or is contained in it. It also matches when both sides share a keyword from the
     * same stage family in English or Arabic. Blank input returns 0 without querying, and 0 also
     * means no match.
     */
    private int findStageIdByEnglishName(Connection conn, String englishStage) throws SQLException {
        String normalizedInput = normalizeArabicText(englishStage).toLowerCase();
        if (normalizedInput.isEmpty()) return 0;
        String sql = "SELECT stage_id, stage_name FROM stages ORDER BY stage_id";
        try (PreparedStatement pstmt = conn.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String stageName = normalizeArabicText(rs.getString("stage_name")).toLowerCase();
                if (stageName.equals(normalizedInput)
                        || stageName.contains(normalizedInput)
                        || normalizedInput.contains(stageName)) {
                    return rs.getInt("stage_id");
                }
                // These three family checks let an English input such as "Primary" match a stage
                // stored under an Arabic name containing the primary-stage word, and the reverse.
                if ((normalizedInput.contains("primary") || normalizedInput.contains("ابتدائي") || normalizedInput.contains("ابتدائية") || normalizedInput.contains("برايميري"))
                        && (stageName.contains("primary") || stageName.contains("ابتدائي") || stageName.contains("ابتدائية") || stageName.contains("برايميري"))) {
                    return rs.getInt("stage_id");
                }
                if ((normalizedInput.contains("middle") || normalizedInput.contains("متوسط") || normalizedInput.contains("متوسطة"))
                        && (stageName.contains("middle") || stageName.contains("متوسط") || stageName.contains("متوسطة"))) {
                    return rs.getInt("stage_id");
                }
                if ((normalizedInput.contains("secondary") || normalizedInput.contains("ثانوي") || normalizedInput.contains("ثانوية"))
                        && (stageName.contains("secondary") || stageName.contains("ثانوي") || stageName.contains("ثانوية"))) {
                    return rs.getInt("stage_id");
                }
            }
        }
        return 0;
    }

    /**
     * Both the input and each stored class name pass through normalizeSafName, so spelling
     * variants of one grade compare equal. The first match in class_order, then class_id order
     * wins, and null means the class is unknown.
     */
    private ClassRef findClassRefByName(Connection conn, String className) throws SQLException {
        String normalizedInput = normalizeSafName(className);
        String sql = "SELECT class_name, stage_id, class_order FROM classes ORDER BY class_order, class_id";
        try (PreparedStatement pstmt = conn.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String normalizedDbName = normalizeSafName(rs.getString("class_name"));
                if (normalizedDbName.equals(normalizedInput)) {
                    return new ClassRef(rs.getString("class_name"), rs.getInt("stage_id"), rs.getInt("class_order"));
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when the name resolves to no known class, and the caller then stores a NULL saf.
     * Otherwise it reuses an existing safs row with the same normalised name or creates one, so
     * repeated students of one grade share a single saf_id.
     */
    private int getOrCreateSafId(Connection conn, String safName) throws SQLException {
        ClassRef classRef = findClassRefByName(conn, safName);
        if (classRef == null) return 0;

        // Compares in Java after normalisation rather than in SQL, because stored names may differ
        // from the canonical class spelling.
        String selectSql = "SELECT saf_id, saf_name FROM safs ORDER BY saf_order, saf_id";
        try (PreparedStatement pstmt = conn.prepareStatement(selectSql); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String normalizedDbName = normalizeSafName(rs.getString("saf_name"));
                if (normalizedDbName.equals(normalizeSafName(classRef.className))) {
                    return rs.getInt("saf_id");
                }
            }
        }

        // A new saf copies the class's canonical name, stage and order, so safs sort the same way
        // as classes.
        String insertSql = "INSERT INTO safs(saf_name, stage_id, saf_order) VALUES(?, ?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, classRef.className);
            pstmt.setInt(2, classRef.stageId);
            pstmt.setInt(3, classRef.classOrder);
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        // A fallback re-select for the case where the driver returns no generated key. 0 is
        // returned only if that also finds nothing.
        try (PreparedStatement pstmt = conn.prepareStatement(selectSql); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String normalizedDbName = normalizeSafName(rs.getString("saf_name"));
                if (normalizedDbName.equals(normalizeSafName(classRef.className))) {
                    return rs.getInt("saf_id");
                }
            }
        }
        return 0;
    }

    /**
     * Trims the text, folds alef, yeh and waw variants onto one letter, and collapses runs of
     * whitespace. For example, "  أول   متوسط " becomes "اول متوسط". Null gives "".
     */
    private String normalizeArabicText(String text) {
        if (text == null) return "";
        return text.trim()
                .replace("أ", "ا")
                .replace("إ", "ا")
                .replace("آ", "ا")
                .replace("ى", "ي")
                .replace("ؤ", "و")
                .replace("ئ", "ي")
                .replaceAll("\\s+", " ");
    }

    /**
     * Strips the grade and stage prefix words, then maps the remaining text onto one canonical
     * grade name. For example, "الصف الثاني المتوسط" loses its prefix, matches the second-ordinal
     * and middle-stage checks, and returns "الثاني المتوسط".
     */
    private String normalizeSafName(String safName) {
        String value = normalizeArabicText(safName)
                .replace("الصف", "")
                .replace("المرحله", "المرحلة")
                .replace("مرحلة", "")
                .replace("المرحلة الابتدائية", "")
                .replace("المرحلة المتوسطة", "")
                .replace("المرحلة الثانوية", "")
                .trim();

        // Primary checks run before middle and middle before secondary. Each pairs an ordinal word
        // with a stage word, so the first pair found in the text decides the grade.
        if ((value.contains("الاول") || value.contains("اول") || value.contains("الأول")) && (value.contains("ابتدائي") || value.contains("ابتدائية"))) {
            return "الأول الابتدائي";
        }
        if (value.contains("الثاني") && (value.contains("ابتدائي") || value.contains("ابتدائية"))) {
            return "الثاني الابتدائي";
        }
        if (value.contains("الثالث") && (value.contains("ابتدائي") || value.contains("ابتدائية"))) {
            return "الثالث الابتدائي";
        }
        if (value.contains("الرابع") && (value.contains("ابتدائي") || value.contains("ابتدائية"))) {
            return "الرابع الابتدائي";
        }
        if (value.contains("الخامس") && (value.contains("ابتدائي") || value.contains("ابتدائية"))) {
            return "الخامس الابتدائي";
        }
        if (value.contains("السادس") && (value.contains("ابتدائي") || value.contains("ابتدائية"))) {
            return "السادس الابتدائي";
        }
        if ((value.contains("الاول") || value.contains("اول") || value.contains("الأول")) && (value.contains("متوسط") || value.contains("متوسطة") || value.contains("المتوسط"))) {
            return "الأول المتوسط";
        }
        if (value.contains("الثاني") && (value.contains("متوسط") || value.contains("متوسطة") || value.contains("المتوسط"))) {
            return "الثاني المتوسط";
        }
        if (value.contains("الثالث") && (value.contains("متوسط") || value.contains("متوسطة") || value.contains("المتوسط"))) {
            return "الثالث المتوسط";
        }
        if ((value.contains("الاول") || value.contains("اول") || value.contains("الأول")) && (value.contains("ثانوي") || value.contains("ثانوية"))) {
            return "الأول الثانوي";
        }
        if (value.contains("الثاني") && (value.contains("ثانوي") || value.contains("ثانوية"))) {
            return "الثاني الثانوي";
        }
        if (value.contains("الثالث") && (value.contains("ثانوي") || value.contains("ثانوية"))) {
            return "الثالث الثانوي";
        }
        // Text that matches no pair comes back stripped but otherwise unchanged. It is non-empty,
        // so the row is still kept, and the class lookup then decides whether a saf is created.
        return value;
    }

    /**
     * Looks up the class number within one saf, inserts it if absent, and re-selects if no
     * generated key comes back. The same (saf, number) pair therefore always maps to one fasel_id,
     * and 0 means every step failed.
     */
    private int getOrCreateFaselId(Connection conn, int safId, int faselNum) throws SQLException {
        String selectSql = "SELECT fasel_id FROM fasels WHERE saf_id = ? AND fasel_num = ? LIMIT 1";
        try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
            pstmt.setInt(1, safId);
            pstmt.setInt(2, faselNum);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) return rs.getInt("fasel_id");
            }
        }

        String insertSql = "INSERT INTO fasels(saf_id, fasel_num) VALUES(?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setInt(1, safId);
            pstmt.setInt(2, faselNum);
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
            pstmt.setInt(1, safId);
            pstmt.setInt(2, faselNum);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) return rs.getInt("fasel_id");
            }
        }
        return 0;
    }

    /**
     * Always inserts a new row and never checks for an existing code. Returns the generated id, or
     * 0 when the driver reports none.
     */
    private int insertStudent(Connection conn, String studentCode, String studentName) throws SQLException {
        String sql = "INSERT INTO students(student_code, student_name) VALUES(?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, studentCode);
            pstmt.setString(2, studentName);
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Writes the one details row that links a student to their saf and fasel, with an optional
     * general path and phone.
     */
    private void insertStudentDetails(Connection conn, String status, int studentId, int safId, int faselId, String generalPath, String phone) throws SQLException {
        boolean hasStatus = status != null && !status.trim().isEmpty();
        // When status is blank the column is left out of the insert entirely, so the table decides
        // its value instead of receiving an empty string.
        String sql = hasStatus
                ? "INSERT INTO student_details(status, student_id, saf_id, fasel_id, general_path, phone) VALUES(?, ?, ?, ?, ?, ?)"
                : "INSERT INTO student_details(student_id, saf_id, fasel_id, general_path, phone) VALUES(?, ?, ?, ?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            int index = 1;
            if (hasStatus) pstmt.setString(index++, status.trim());
            pstmt.setInt(index++, studentId);
            // An id of 0 or less stores NULL instead of a non-existent key. The LEFT JOINs in the
            // export still list such students, with blank grade and class.
            if (safId > 0) pstmt.setInt(index++, safId);
            else pstmt.setNull(index++, java.sql.Types.INTEGER);
            if (faselId > 0) pstmt.setInt(index++, faselId);
            else pstmt.setNull(index++, java.sql.Types.INTEGER);
            pstmt.setString(index++, emptyToNull(generalPath));
            pstmt.setString(index++, emptyToNull(phone));
            pstmt.executeUpdate();
        }
    }

    /**
     * Blank or whitespace-only text becomes NULL, and any other text is trimmed, so empty paths
     * and phones are never stored as "".
     */
    private String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Inserts the school row at the start of the guidance import. department, gender and
     * academic_year are stored as empty strings.
     */
    private void insertSchool(Connection conn, String schoolName, String arabicSchoolType) throws SQLException {
        String englishStage = toEnglishStageName(arabicSchoolType);
        int stageId = findStageIdByEnglishName(conn, englishStage);
        // If the English stage name finds no stage, the Arabic label is tried directly. If that
        // also fails, stage id 0 is stored, and updateSchoolByDetectedStage may correct it later.
        if (stageId <= 0 && arabicSchoolType != null && !arabicSchoolType.trim().isEmpty()) {
            stageId = findStageIdByEnglishName(conn, arabicSchoolType);
        }
        String sql = "INSERT INTO schools(stage_id, school_type, school_name, department, gender, academic_year) VALUES(?, ?, ?, ?, ?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, stageId);
            // The type comes from the English stage, so an unrecognised label stores "" as the
            // type.
            pstmt.setString(2, schoolTypeFromStageName(englishStage));
            pstmt.setString(3, schoolName == null ? "" : schoolName.trim());
            pstmt.setString(4, "");
            pstmt.setString(5, "");
            pstmt.setString(6, "");
            pstmt.executeUpdate();
        }
    }

    /**
     * Derives the school's stage from a grade name and writes it onto the latest schools row, or
     * creates that row if none exists. The import loops call it once per student or sheet, so the
     * last recognised grade decides the stored stage.
     */
    private void updateSchoolByDetectedStage(Connection conn, String schoolName, String safName) throws SQLException {
        String normalizedSaf = normalizeSafName(safName);
        if (normalizedSaf.isEmpty()) return;

        // The comparison is exact after trimming and uses the canonical spelling from
        // normalizeSafName. It only finds a row when classes.class_name is stored in that same
        // spelling.
        String sql = "SELECT st.stage_id, st.stage_name FROM classes c "
                + "JOIN stages st ON st.stage_id = c.stage_id "
                + "WHERE TRIM(c.class_name) = TRIM(?) LIMIT 1";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, normalizedSaf);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    int stageId = rs.getInt("stage_id");
                    String stageName = rs.getString("stage_name");
                    // stage_name is passed here as stored, so the type is non-empty only if the
                    // stages table uses the English names.
                    String schoolType = schoolTypeFromStageName(stageName);

                    int schoolId = 0;
                    // Targets the row with the highest school_id, which is the one insertSchool
                    // just added during a guidance import.
                    try (PreparedStatement selectSchool = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id DESC LIMIT 1");
                         ResultSet schoolRs = selectSchool.executeQuery()) {
                        if (schoolRs.next()) schoolId = schoolRs.getInt("school_id");
                    }

                    if (schoolId > 0) {
                        // NULLIF turns a stored '' into NULL, so COALESCE keeps any non-empty
                        // existing name and fills only a blank one. For example, a stored "X"
                        // stays "X", while a stored "" becomes the trimmed schoolName.
                        try (PreparedStatement update = conn.prepareStatement("UPDATE schools SET stage_id = ?, school_type = ?, school_name = COALESCE(NULLIF(school_name, ''), ?) WHERE school_id = ?")) {
                            update.setInt(1, stageId);
                            update.setString(2, schoolType);
                            update.setString(3, schoolName == null ? "" : schoolName.trim());
                            update.setInt(4, schoolId);
                            update.executeUpdate();
                        }
                    } else {
                        // Reached in the report import, which never calls insertSchool. There, the
                        // first grade that resolves to a class creates the schools row, and later
                        // grades update it.
                        try (PreparedStatement insert = conn.prepareStatement("INSERT INTO schools(stage_id, school_type, school_name, department, gender, academic_year) VALUES(?, ?, ?, ?, ?, ?)")) {
                            insert.setInt(1, stageId);
                            insert.setString(2, schoolType);
                            insert.setString(3, schoolName == null ? "" : schoolName.trim());
                            insert.setString(4, "");
                            insert.setString(5, "");
                            insert.setString(6, "");
                            insert.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to a fixed school-name placeholder when the sheet cell is blank, so the schools
     * row always carries a non-empty name.
     */
    private String defaultSchoolName(String schoolName) {
        String value = schoolName == null ? "" : schoolName.trim();
        return value.isEmpty() ? "اسم المدرسة" : value;
    }

    /**
     * Reads one guidance-sheet row by fixed column index: 5 is the code, 4 the name, 3 the grade,
     * 2 the class number and 1 the phone. The list comes back in the order code, name, grade,
     * class number, phone, and callers read it by those positions.
     */
    private ArrayList<String> extractStudentData(Row row, boolean directSafName) {
        String studentCode = getCellValueAsString(row.getCell(5));
        String studentName = getCellValueAsString(row.getCell(4));
        String safValue = getCellValueAsString(row.getCell(3));
        // The grade cell is read either as a grade name, normalised, or as a code whose first two
        // characters are looked up. importFile tries the code form first.
        String safName = directSafName ? normalizeSafName(safValue) : stageNameFromCode(safValue);
        String fasel = getCellValueAsString(row.getCell(2));
        String phone = getCellValueAsString(row.getCell(1));
        // A row without a code, name or resolvable grade is skipped by returning null. Blank class
        // numbers and phones are allowed.
        if (studentCode.isEmpty() || studentName.isEmpty() || safName.isEmpty()) {
            return null;
        }
        ArrayList<String> data = new ArrayList<>();
        data.add(studentCode);
        data.add(studentName);
        data.add(safName);
        data.add(fasel);
        data.add(phone);
        return data;
    }

    /**
     * Strips every ".0" before parsing, so "3.0" gives 3. Blank text or text that does not parse
     * gives 0, which callers read as "no class number".
     */
    private int parseInteger(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        try {
            return Integer.parseInt(value.trim().replace(".0", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Data rows start at index 4, the fifth row, and every row up to the last physical row is
     * tried. Each kept row creates or reuses a saf and a fasel, inserts the student and details,
     * and refreshes the school's stage. The return value counts inserted students, and importFile
     * uses it to decide whether to retry.
     */
    private int insertStudentsFromGuidanceSheet(Connection conn, Sheet sheet, boolean directSafName, String schoolName) throws SQLException {
        int insertedCount = 0;
        for (int r = 4; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;

            ArrayList<String> studentData = extractStudentData(row, directSafName);
            if (studentData == null) continue;

            String studentCode = studentData.get(0);
            String studentName = studentData.get(1);
            String safName = studentData.get(2);
            int faselNum = parseInteger(studentData.get(3));
            String phone = studentData.get(4);

            int safId = getOrCreateSafId(conn, safName);
            // A fasel is only looked up when both the class number and the saf are known, because
            // a fasel row needs a saf_id.
            int faselId = (faselNum > 0 && safId > 0) ? getOrCreateFaselId(conn, safId, faselNum) : 0;
            int studentId = insertStudent(conn, studentCode, studentName);
            insertStudentDetails(conn, null, studentId, safId, faselId, null, phone);
            // Runs for every student, so the school's stage follows the last recognised grade in
            // the sheet.
            updateSchoolByDetectedStage(conn, schoolName, safName);
            insertedCount++;
        }
        return insertedCount;
    }

    /**
     * Performs the same chain as the guidance import for one report-file student. It passes status
     * and general path instead of a phone, and the phone is filled later by importPhoneNumbers.
     */
    private void insertSecondaryStudentRecord(Connection conn, String status, String studentCode, String studentName, String safName, int faselNum, String generalPath, String schoolName) throws SQLException {
        int safId = getOrCreateSafId(conn, safName);
        int faselId = (faselNum > 0 && safId > 0) ? getOrCreateFaselId(conn, safId, faselNum) : 0;
        int studentId = insertStudent(conn, studentCode, studentName);
        insertStudentDetails(conn, status, studentId, safId, faselId, generalPath, null);
        updateSchoolByDetectedStage(conn, schoolName, safName);
    }

    // =========================================================================
    // UPLOAD SECTION (Guidance File)
    // =========================================================================

    @FXML
    private void uploadButtonHandler(ActionEvent event) {
        // Opens a single-file chooser with no owner window after hiding any top message, then runs
        // the whole import inside the dashboard loader.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختيار ملف الإرشاد الطلابي");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel files", "*.xls", "*.xlsx"));

        getDashboard().hideTopMessageBarNow();
        File file = fileChooser.showOpenDialog(null);
        if (file == null) return;

        uploadLabel.setText("يتم الآن استيراد ملف الإرشاد الطلابي ..");
        // importFile catches every exception itself, so the status label is reset whether the
        // import succeeds or fails.
        getDashboard().runWithLoader(() -> {
            importFile(file);
            Platform.runLater(() -> uploadLabel.setText("جاهز لاستقبال الملفات"));
        });
    }

    /**
     * Replaces all operational data with the contents of one guidance workbook. Sheet 0 holds the
     * school header and sheet 1 holds the students. Everything from the wipe to the name
     * normalisation runs in one transaction, so a failed import leaves the previous data in place.
     */
    private void importFile(File file) {
        // The third argument opens the workbook read-only, and the null argument means no
        // password.
        try (Workbook workbook = WorkbookFactory.create(file, null, true);
             Connection conn = SqliteConnection.connect()) {

            if (conn == null) {
                Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }

            // The file is accepted only if the cell at row 3, column 1 contains the school-name
            // heading. Any other workbook is rejected before anything is deleted.
            Sheet sheet0 = workbook.getSheetAt(0);
            String cellTitle = getCellValueAsString(sheet0, 3, 1);
            if (!cellTitle.contains("اسم المدرسة")) {
                Platform.runLater(() -> {
                    showWarningMessage("رسالة تنبيه:", "الملف غير صحيح .. تأكد من رفع ملف الإرشاد الطلابي الصحيح .");
                    uploadLabel.setText("جاهز لاستقبال الملفات");
                });
                return;
            }

            // Autocommit is turned off before the wipe, so the deletes and sequence resets roll
            // back together with the inserts.
            conn.setAutoCommit(false);
            try {
                clearOperationalTables(conn);
                resetAutoIncrement(conn,
                        "notifications",
                        "attendance_record_actions",
                        "attendance_records",
                        "behavior_record_actions",
                        "behavior_records",
                        "letter_records",
                        "pledge_records",
                        "whatsapp_saved",
                        "whatsapp",
                        "student_details",
                        "students",
                        "fasels",
                        "safs",
                        "school_terms",
                        "bus_seats",
                        "buses",
                        "schools"
                );

                // The school name comes from row 3, column 2 and the stage number from row 4,
                // column 2 of the header sheet.
                String schoolName = defaultSchoolName(getCellValueAsString(sheet0, 3, 2));
                String schoolStage = getSchoolStageName(getCellInt(sheet0, 4, 2));
                insertSchool(conn, schoolName, schoolStage);

                Sheet sheet1 = workbook.getSheetAt(1);
                // The first pass reads the grade column as a code.
                int insertedCount = insertStudentsFromGuidanceSheet(conn, sheet1, false, schoolName);
                // If no row produced a student, the pass's partial rows are wiped inside the same
                // transaction and the sheet is read again, this time treating the grade column as
                // a grade name.
                if (insertedCount == 0) {
                    clearOperationalTables(conn);
                    resetAutoIncrement(conn,
                            "notifications",
                            "attendance_record_actions",
                            "attendance_records",
                            "behavior_record_actions",
                            "behavior_records",
                            "letter_records",
                            "pledge_records",
                            "whatsapp_saved",
                            "whatsapp",
                            "student_details",
                            "students",
                            "fasels",
                            "safs",
                            "school_terms",
                            "bus_seats",
                            "buses",
                            "schools"
                    );
                    insertSchool(conn, schoolName, schoolStage);
                    insertedCount = insertStudentsFromGuidanceSheet(conn, sheet1, true, schoolName);
                }

                // Throwing here sends control to the rollback below, so a sheet with no usable
                // rows never leaves an empty database.
                if (insertedCount == 0) throw new SQLException("No students imported from guidance file");
                normalizeStudentNames(conn);

                // The saved WhatsApp files are deleted only after the commit succeeds, so a failed
                // import keeps both the old rows and the old files.
                conn.commit();
                clearWhatsappFilesFolder();
                Platform.runLater(() -> {
                    loadSchoolInfo();
                    showInfoMessage("رسالة تأكيد:", "تم إدراج قاعدة البيانات بنجاح .");
                });

            } catch (Exception ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }

        } catch (Exception ex) {
            // Any failure, including a bad workbook, a database error or the rethrown
            // SQLException, ends in the same generic wrong-file warning.
            Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "الملف غير صحيح .. تأكد من رفع ملف الإرشاد الطلابي الصحيح ."));
        }
    }

    // =========================================================================
    // UPLOAD 2 (Report Files)
    // =========================================================================

    @FXML
    private void uploadButton_Tow_Handler(ActionEvent event) {
        // Allows several report workbooks to be picked at once. Cancelling, or choosing nothing,
        // returns before anything is touched.
        FileChooser files = new FileChooser();
        files.setTitle("اختيار ملفات كشف بيانات الطلاب");
        files.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel files", "*.xls", "*.xlsx"));

        getDashboard().hideTopMessageBarNow();
        list_of_files = files.showOpenMultipleDialog(null);
        if (list_of_files == null || list_of_files.isEmpty()) return;

        uploadLabel.setText("يتم الآن استيراد ملفات كشف بيانات الطلاب ..");
        getDashboard().runWithLoader(() -> {
            importFiles_Tow(list_of_files);
            Platform.runLater(() -> uploadLabel.setText("جاهز لاستقبال الملفات"));
        });
    }

    /**
     * Tries the two known layouts in order and returns the first whose title cell matches, or null
     * when neither layout fits.
     */
    private SecondaryImportTemplate detectSecondaryTemplate(Sheet sheet) {
        if (isSecondaryTemplateMatched(sheet, SECONDARY_TEMPLATE_ONE)) return SECONDARY_TEMPLATE_ONE;
        if (isSecondaryTemplateMatched(sheet, SECONDARY_TEMPLATE_TWO)) return SECONDARY_TEMPLATE_TWO;
        return null;
    }

    /**
     * A layout fits when its title cell contains the student-data-report heading, so the two
     * layouts differ only in where that heading sits.
     */
    private boolean isSecondaryTemplateMatched(Sheet sheet, SecondaryImportTemplate template) {
        if (sheet == null || template == null) return false;
        String cellTitle = getCellValueAsString(sheet, template.titleRow, template.titleCol);
        return cellTitle.contains("كشف بيانات الطلاب");
    }

    /**
     * Works like the row-and-column overload of getCellValueAsString, but also returns "" for a
     * null sheet.
     */
    private String getSheetCellValue(Sheet sheet, int rowIndex, int colIndex) {
        if (sheet == null) return "";
        Row row = sheet.getRow(rowIndex);
        if (row == null) return "";
        return getCellValueAsString(row.getCell(colIndex));
    }

    /**
     * Folds alternative spellings of the enrolment status into one display value. For example,
     * both the full-affiliation and the plain-affiliation spellings become the same affiliation
     * label. Other values pass through trimmed.
     */
    private String normalizeSecondaryDisplayStatus(String status) {
        String value = status == null ? "" : status.trim();
        if (value.equals("منتسب كلي") || value.equals("انتساب")) return "منتسب";
        if (value.equals("تعليم إلكتروني") || value.equals("تعليم الكتروني")) return "التعليم الإلكتروني";
        return value;
    }

    /**
     * Replaces all operational data with the students in one or more report workbooks. Everything
     * runs in one transaction, so a bad or failing file discards the rows already read from
     * earlier files.
     */
    private void importFiles_Tow(List<File> files) {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }

            conn.setAutoCommit(false);
            try {
                clearOperationalTables(conn);
                resetAutoIncrement(conn,
                        "notifications",
                        "attendance_record_actions",
                        "attendance_records",
                        "behavior_record_actions",
                        "behavior_records",
                        "letter_records",
                        "pledge_records",
                        "whatsapp_saved",
                        "whatsapp",
                        "student_details",
                        "students",
                        "fasels",
                        "safs",
                        "school_terms",
                        "bus_seats",
                        "buses",
                        "schools"
                );

                boolean schoolInserted = false;
                String schoolName = "";

                // Each workbook is opened and closed inside the loop, so only one file is held in
                // memory at a time.
                for (File file : files) {
                    try (FileInputStream fis = new FileInputStream(file);
                         Workbook workbook = WorkbookFactory.create(fis)) {

                        Sheet sheet = workbook.getSheetAt(0);
                        // Only sheet 0 decides the layout, and every other sheet in the workbook
                        // is read with that same layout.
                        SecondaryImportTemplate template = detectSecondaryTemplate(sheet);
                        if (template == null) {
                            Platform.runLater(() -> {
                                showWarningMessage("رسالة تنبيه:", "الملفات او واحد على الاقل غير صحيح .. تأكد من رفع الملفات الصحيحة .");
                                uploadLabel.setText("جاهز لاستقبال الملفات");
                            });
                            // An unrecognised file rolls back the wipe and all rows inserted so
                            // far, then stops without reading the remaining files.
                            conn.rollback();
                            conn.setAutoCommit(true);
                            return;
                        }

                        // The school name is taken once, from the first file's first sheet, and
                        // reused for every later file.
                        if (!schoolInserted && sheet != null) {
                            schoolName = getSheetCellValue(sheet, template.schoolRow, template.schoolCol);
                            schoolInserted = true;
                        }

                        // Every sheet holds one class. Its status, grade, general path and class
                        // number are read from fixed cells before its student rows.
                        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                            Sheet sh = workbook.getSheetAt(s);
                            if (sh == null) continue;

                            String status = getSheetCellValue(sh, template.statusRow, template.statusCol);
                            String alsaf = normalizeSafName(getSheetCellValue(sh, template.safRow, template.safCol));
                            String path = getSheetCellValue(sh, template.pathRow, template.pathCol);
                            String alfasel = getSheetCellValue(sh, template.faselRow, template.faselCol);
                            int alfaselNum = parseInteger(alfasel);

                            // Each sheet with a grade refreshes the school's stage. Because the
                            // schools table was just wiped, the first successful call creates the
                            // schools row.
                            if (schoolInserted && !alsaf.isEmpty()) {
                                updateSchoolByDetectedStage(conn, schoolName, alsaf);
                            }

                            // Student rows start at studentStartRow and advance by studentRowStep.
                            // With both layouts' values of 26 and 2, rows 26, 28, 30 and so on are
                            // read up to the last physical row.
                            for (int r = template.studentStartRow; r <= sh.getLastRowNum(); r += template.studentRowStep) {
                                Row row = sh.getRow(r);
                                if (row == null) continue;

                                String studentCode;
                                String studentName;
                                // Sheets for the third secondary grade keep the code and name in
                                // different columns, so the layout stores a second column pair for
                                // them.
                                if ("الثالث الثانوي".equals(normalizeSafName(alsaf))) {
                                    studentCode = getCellValueAsString(row.getCell(template.codeColThird));
                                    studentName = getCellValueAsString(row.getCell(template.nameColThird));
                                } else {
                                    studentCode = getCellValueAsString(row.getCell(template.codeColDefault));
                                    studentName = getCellValueAsString(row.getCell(template.nameColDefault));
                                }
                                // Rows without both a code and a name are skipped, so the blank
                                // spacer rows between students are ignored.
                                if (studentCode.isEmpty() || studentName.isEmpty()) continue;

                                String displayStatus = normalizeSecondaryDisplayStatus(status);
                                insertSecondaryStudentRecord(conn, displayStatus, studentCode, studentName, alsaf, alfaselNum, path, schoolName);
                            }
                        }

                    } catch (Exception ex) {
                        // The file name is shown so the user can tell which workbook failed.
                        // Everything is then rolled back and no further files are read.
                        System.out.println("خطأ أثناء استيراد ملف: " + file.getName() + " - " + ex.getMessage());
                        Platform.runLater(() -> showWarningMessage("خطأ أثناء الاستيراد:", "ملف: " + file.getName() + "\n" + ex.getMessage()));
                        conn.rollback();
                        conn.setAutoCommit(true);
                        return;
                    }
                }

                normalizeStudentNames(conn);
                conn.commit();
                clearWhatsappFilesFolder();
                Platform.runLater(() -> {
                    loadSchoolInfo();
                    showInfoMessage("رسالة تأكيد:", "تم إدراج قاعدة البيانات بنجاح .");
                });

            } catch (Exception ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }

        } catch (Exception ex) {
            Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "الملفات او واحد على الاقل غير صحيح .. تأكد من رفع الملفات الصحيحة ."));
        }
    }

    /**
     * Holds the zero-based POI row and column positions of every field in one report layout. The
     * import code reads only these values and contains no layout-specific indices of its own.
     */
    private static class SecondaryImportTemplate {
        private final String name;
        private final int titleRow, titleCol;
        private final int schoolRow, schoolCol;
        private final int statusRow, statusCol;
        private final int safRow, safCol;
        private final int pathRow, pathCol;
        private final int faselRow, faselCol;
        /**
         * The first student row, and how many rows to move between students.
         */
        private final int studentStartRow;
        private final int studentRowStep;
        /**
         * Code and name columns for every grade except the third secondary grade.
         */
        private final int codeColDefault, nameColDefault;
        /**
         * Code and name columns for the third secondary grade.
         */
        private final int codeColThird, nameColThird;

        private SecondaryImportTemplate(String name, int titleRow, int titleCol, int schoolRow, int schoolCol,
                                        int statusRow, int statusCol, int safRow, int safCol, int pathRow, int pathCol,
                                        int faselRow, int faselCol, int studentStartRow, int studentRowStep,
                                        int codeColDefault, int nameColDefault, int codeColThird, int nameColThird) {
            this.name = name;
            this.titleRow = titleRow; this.titleCol = titleCol;
            this.schoolRow = schoolRow; this.schoolCol = schoolCol;
            this.statusRow = statusRow; this.statusCol = statusCol;
            this.safRow = safRow; this.safCol = safCol;
            this.pathRow = pathRow; this.pathCol = pathCol;
            this.faselRow = faselRow; this.faselCol = faselCol;
            this.studentStartRow = studentStartRow;
            this.studentRowStep = studentRowStep;
            this.codeColDefault = codeColDefault; this.nameColDefault = nameColDefault;
            this.codeColThird = codeColThird; this.nameColThird = nameColThird;
        }
    }

    /**
     * The class fields copied into a new safs row: its canonical name, stage id and ordering
     * value.
     */
    private static class ClassRef {
        private final String className;
        private final int stageId;
        private final int classOrder;
        private ClassRef(String className, int stageId, int classOrder) {
            this.className = className; this.stageId = stageId; this.classOrder = classOrder;
        }
    }

    /**
     * Title at row 22, column 25 and school name at row 14, column 33. Status, grade and general
     * path are in column 3 of rows 5, 9 and 12, and the class number is at row 16, column 2.
     */
    private static final SecondaryImportTemplate SECONDARY_TEMPLATE_ONE = new SecondaryImportTemplate(
            "قالب 1", 22, 25, 14, 33, 5, 3, 9, 3, 12, 3, 16, 2, 26, 2, 29, 36, 31, 37
    );

    /**
     * Title at row 21, column 29 and school name at row 15, column 37. Status, grade and general
     * path are in column 3 of rows 3, 6 and 11. Student rows start at the same place as in the
     * first layout, but the columns sit four places further along.
     */
    private static final SecondaryImportTemplate SECONDARY_TEMPLATE_TWO = new SecondaryImportTemplate(
            "قالب 2", 21, 29, 15, 37, 3, 3, 6, 3, 11, 3, 14, 2, 26, 2, 33, 40, 35, 41
    );

    // =========================================================================
    // PHONE BUTTON HANDLER
    // =========================================================================

    @FXML
    private void phoneButtonHandler(ActionEvent event) {
        // Reuses the guidance-file chooser, but passes the chosen file to importPhoneNumbers,
        // which adds phones to existing students instead of replacing data.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختيار ملف الإرشاد الطلابي");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel files", "*.xls", "*.xlsx"));

        getDashboard().hideTopMessageBarNow();
        File phoneFile = fileChooser.showOpenDialog(null);
        if (phoneFile == null) return;

        uploadLabel.setText("يتم الآن استيراد ملف الإرشاد الطلابي ..");
        getDashboard().runWithLoader(() -> {
            importPhoneNumbers(phoneFile);
            Platform.runLater(() -> uploadLabel.setText("جاهز لاستقبال الملفات"));
        });
    }

    /**
     * Fills in student phones from a guidance workbook without deleting anything, so it requires
     * students to be imported already. Updates run in autocommit mode, one row at a time.
     */
    private void importPhoneNumbers(File file) {
        try {
            // A separate short-lived connection checks that at least one student exists. An empty
            // students table stops the import with an instruction to load the report files first.
            try (Connection checkConn = SqliteConnection.connect()) {
                if (checkConn == null) {
                    Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                    return;
                }
                try (PreparedStatement pstmt = checkConn.prepareStatement("SELECT COUNT(*) FROM students");
                     ResultSet rs = pstmt.executeQuery()) {
                    if (!rs.next() || rs.getInt(1) == 0) {
                        Platform.runLater(() -> {
                            showWarningMessage("رسالة تنبيه:", "يجب تحميل ملفات كشف بيانات الطلاب أولا ثم ملف الإرشاد الطلابي.");
                            uploadLabel.setText("جاهز لاستقبال الملفات");
                        });
                        return;
                    }
                }
            }

            try (Workbook workbook = WorkbookFactory.create(file, null, true);
                 Connection conn = SqliteConnection.connect()) {

                Sheet sheet0 = workbook.getSheetAt(0);
                String cellTitle = getCellValueAsString(sheet0, 3, 1);
                if (!cellTitle.contains("اسم المدرسة")) {
                    Platform.runLater(() -> {
                        showWarningMessage("رسالة تنبيه:", "الملف غير صحيح .. تأكد من رفع ملف الإرشاد الطلابي الصحيح .");
                        uploadLabel.setText("جاهز لاستقبال الملفات");
                    });
                    return;
                }

                Sheet dataSheet = workbook.getSheetAt(1);
                // Matches by student code. A code that exists in the sheet but not in the database
                // updates nothing and raises no error.
                String sql = "UPDATE student_details SET phone = ? WHERE student_id = (SELECT student_id FROM students WHERE student_code = ? LIMIT 1)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    // Uses the same layout as the guidance import: data from index 4, phone in
                    // column 1 and code in column 5. Rows missing either value are skipped.
                    for (int r = 4; r <= dataSheet.getLastRowNum(); r++) {
                        Row row = dataSheet.getRow(r);
                        if (row == null) continue;
                        String phone = getCellValueAsString(row.getCell(1));
                        String studentCode = getCellValueAsString(row.getCell(5));
                        if (phone.isEmpty() || studentCode.isEmpty()) continue;
                        pstmt.setString(1, phone);
                        pstmt.setString(2, studentCode);
                        pstmt.executeUpdate();
                    }
                }
                Platform.runLater(() -> showInfoMessage("رسالة تأكيد:", "تم إضافة أرقام الجوال لطلاب الثانوي بنجاح ."));
            }

        } catch (Exception ex) {
            Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "الملف غير صحيح .. تأكد من رفع ملف الإرشاد الطلابي الصحيح ."));
        }
    }

    // =========================================================================
    // CLEAR DATABASE & EXPORT HANDLERS
    // =========================================================================

    private void clearDatabaseButtonHandler(ActionEvent event) {
        // Asks for confirmation, then wipes the same tables and sequences as the imports, followed
        // by the saved WhatsApp files.
        if (!showConfirmMessage("مسح القاعدة:", "هل تريد فعلاً مسح بيانات المدرسة والطلاب والفصول واللجان ؟")) return;

        getDashboard().runWithLoader(() -> {
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) {
                    Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."));
                    return;
                }
                // Runs in autocommit mode, so each DELETE is committed at once. A failure partway
                // through leaves the tables before it already empty.
                clearOperationalTables(conn);

                resetAutoIncrement(conn,
                        "notifications",
                        "attendance_record_actions",
                        "attendance_records",
                        "behavior_record_actions",
                        "behavior_records",
                        "letter_records",
                        "pledge_records",
                        "whatsapp_saved",
                        "whatsapp",
                        "student_details",
                        "students",
                        "fasels",
                        "safs",
                        "school_terms",
                        "bus_seats",
                        "buses",
                        "schools"
                );
                clearWhatsappFilesFolder();
                Platform.runLater(() -> {
                    loadSchoolInfo();
                    showInfoMessage("رسالة تأكيد:", "تم مسح القاعدة بنجاح .");
                });

            } catch (SQLException ex) {
                ex.printStackTrace();
                Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء مسح القاعدة ."));
            }
        });
    }

    @FXML
    private void exportButtonHandler(ActionEvent event) {
        // Runs on the calling thread and only prepares the suggested file name. The actual export
        // happens after the save dialog, inside the loader.
        String schoolName = "المدرسة";

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                showWarningMessage("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات.");
                return;
            }

            String countSql = "SELECT COUNT(*) FROM students";
            try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
                try (ResultSet countRs = countStmt.executeQuery()) {
                    // Stops with a message when there are no students, so an empty workbook is
                    // never offered for saving.
                    if (countRs.next() && countRs.getInt(1) == 0) {
                        showWarningMessage("رسالة تنبيه:", "لا توجد بيانات لتصديرها.");
                        return;
                    }
                }
            }

            String nameSql = "SELECT school_name FROM schools ORDER BY school_id DESC LIMIT 1";
            try (PreparedStatement nameStmt = conn.prepareStatement(nameSql);
                 ResultSet nameRs = nameStmt.executeQuery()) {
                if (nameRs.next()) {
                    String value = nameRs.getString("school_name");
                    // Replaces runs of whitespace with underscores for the suggested file name.
                    // For example, a school named "A B" suggests "A_B.xlsx", and a blank name
                    // keeps the default label.
                    if (value != null && !value.trim().isEmpty()) schoolName = value.replaceAll("\\s+", "_");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء تجهيز التصدير:\n" + e.getMessage());
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("حفظ ملف التصدير");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel files", "*.xlsx"));
        fileChooser.setInitialFileName(schoolName + ".xlsx");

        getDashboard().hideTopMessageBarNow();
        File file = fileChooser.showSaveDialog(null);
        if (file == null) return;

        // Runs in the dashboard loader, and the export posts its own result message through
        // Platform.runLater.
        getDashboard().runWithLoader(() -> exportDatabaseToExcel(file));
    }

    /**
     * Writes every student to a new single-sheet .xlsx, one row per student, with columns for
     * code, name, grade, class number and phone below a styled header.
     */
    private void exportDatabaseToExcel(File file) {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."));
                return;
            }

            Workbook workbook = new XSSFWorkbook();
            Sheet sheet = workbook.createSheet("Students");
            // Right-to-left layout so the Arabic columns read from the right edge.
            sheet.setRightToLeft(true);

            Font headerFont = workbook.createFont();
            headerFont.setBold(true);

            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);

            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);

            CellStyle nameCellStyle = workbook.createCellStyle();
            nameCellStyle.setAlignment(HorizontalAlignment.RIGHT);
            nameCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            nameCellStyle.setBorderBottom(BorderStyle.THIN);
            nameCellStyle.setBorderTop(BorderStyle.THIN);
            nameCellStyle.setBorderLeft(BorderStyle.THIN);
            nameCellStyle.setBorderRight(BorderStyle.THIN);

            Row header = sheet.createRow(0);
            header.setHeightInPoints(20);

            String[] headers = {
                    "رقم الهوية",
                    "الإسم الرباعي",
                    "الصف",
                    "الفصل",
                    "رقم الجوال"
            };

            for (int i = 0; i < headers.length; i++) {
                Cell cell = header.createCell(i);
                cell.setCellValue(headers[i]);
                cell.setCellStyle(headerStyle);

                // POI column widths are measured in 1/256 of a character width, so the name column
                // is about 20 characters wide and the others about 15.
                int widthChars = (i == 1) ? 20 : 15;
                sheet.setColumnWidth(i, widthChars * 256);
            }

            // LEFT JOINs keep students who have no details, saf or fasel, and their missing cells
            // are written as "". Rows are sorted by grade id, then class number, then name.
            String dataSql = "SELECT st.student_code, st.student_name, sf.saf_name, f.fasel_num, sd.phone "
                    + "FROM students st "
                    + "LEFT JOIN student_details sd ON sd.student_id = st.student_id "
                    + "LEFT JOIN safs sf ON sf.saf_id = sd.saf_id "
                    + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                    + "ORDER BY sf.saf_id ASC, f.fasel_num ASC, st.student_name ASC";

            try (PreparedStatement dataStmt = conn.prepareStatement(dataSql)) {
                try (ResultSet rs = dataStmt.executeQuery()) {
                    // Data starts at row 1, directly under the header at row 0.
                    int rowIndex = 1;
                    while (rs.next()) {
                        Row row = sheet.createRow(rowIndex++);
                        for (int i = 0; i < 5; i++) {
                            Cell cell = row.createCell(i);
                            String value = rs.getString(i + 1);
                            cell.setCellValue(value == null ? "" : value);
                            // The name column alone is right-aligned, and the other columns are
                            // centred.
                            if (i == 1) cell.setCellStyle(nameCellStyle);
                            else cell.setCellStyle(cellStyle);
                        }
                    }
                }
            }

            // The stream is closed right after writing, then the workbook is closed to release its
            // memory.
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            workbook.close();

            Platform.runLater(() -> showInfoMessage("رسالة تأكيد:", "تم تصدير قاعدة البيانات بنجاح ."));

        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء تصدير البيانات:\n" + e.getMessage()));
        }
    }

    // =========================================================================
    // TEACHER SETUP SECTION
    // =========================================================================

    private void setupTeacherTab() {
        // The "name" property is resolved through Teacher's getName. The leading ellipsis keeps
        // the end of a long name visible and cuts its start.
        if (teacherName != null) {
            teacherName.setCellValueFactory(new PropertyValueFactory<>("name"));
            teacherName.setCellFactory(col -> createEllipsisCell(OverrunStyle.LEADING_ELLIPSIS));
        }
        if (teacherTable != null) {
            // Constrained resizing spreads the available width across the columns, so no
            // horizontal scrollbar appears.
            teacherTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            Label teacherEmptyLabel = new Label("لا يوجد بيانات لعرضها");
            teacherEmptyLabel.getStyleClass().add("SettingPageController-moved-style-002");
            applyInlineStyle(teacherEmptyLabel, "SettingPageController-moved-style-002");
            teacherTable.setPlaceholder(teacherEmptyLabel);
        }
        setupSchoolAdminFields();
        showTeacher();
    }

    /**
     * The admin columns must exist before loadSchoolAdminData selects them. The term fields are
     * set up in between and load their own stored values.
     */
    private void setupSchoolAdminFields() {
        ensureSchoolAdminColumns();
        setupSchoolTermFields();
        loadSchoolAdminData();
    }

    private void setupSchoolTermFields() {
        // Offers whole week counts from 15 to 25. Each combo gets its own copy of the list.
        ObservableList<String> weeksItems = FXCollections.observableArrayList("15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25");

        if (studyWeeksCombo != null) {
            studyWeeksCombo.setItems(FXCollections.observableArrayList(weeksItems));
        }
        if (firstSemesterWeeksCombo != null) {
            firstSemesterWeeksCombo.setItems(FXCollections.observableArrayList(weeksItems));
        }
        if (secondSemesterWeeksCombo != null) {
            secondSemesterWeeksCombo.setItems(FXCollections.observableArrayList(weeksItems));
        }

        setupSchoolTermDatePicker(firstSemesterStartDatePicker);
        setupSchoolTermDatePicker(secondSemesterStartDatePicker);

        loadSchoolTermData();
    }

    private void setupExclusiveChecks(CheckBox firstCheck, CheckBox secondCheck) {
        if (firstCheck == null || secondCheck == null) return;
        firstCheck.selectedProperty().addListener((obs, oldValue, selected) -> {
            if (selected) secondCheck.setSelected(false);
        });
        secondCheck.selectedProperty().addListener((obs, oldValue, selected) -> {
            if (selected) firstCheck.setSelected(false);
        });
    }

    /**
     * Adds the principal and vice-principal columns to schools only if they are missing, and makes
     * sure school_terms exists. It can therefore run on every load and before every save.
     */
    private void ensureSchoolAdminColumns() {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }
            if (!schoolColumnExists(conn, "principal_name")) {
                try (PreparedStatement pstmt = conn.prepareStatement("ALTER TABLE schools ADD COLUMN principal_name TEXT;")) {
                    pstmt.executeUpdate();
                }
            }
            if (!schoolColumnExists(conn, "vice_principal_name")) {
                try (PreparedStatement pstmt = conn.prepareStatement("ALTER TABLE schools ADD COLUMN vice_principal_name TEXT;")) {
                    pstmt.executeUpdate();
                }
            }
            ensureSchoolTermsTable(conn);
        } catch (SQLException ex) {
            ex.printStackTrace();
            Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "تعذر تجهيز حقول إدارة المدرسة في قاعدة البيانات."));
        }
    }

    private boolean schoolColumnExists(Connection conn, String columnName) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement("PRAGMA table_info(schools);");
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                if (columnName.equalsIgnoreCase(rs.getString("name"))) return true;
            }
        }
        return false;
    }

    /**
     * Fills both fields from the schools row with the lowest id. NULL values show as empty fields,
     * and with no school row the fields are left as they are.
     */
    private void loadSchoolAdminData() {
        if (schoolPrincipalField == null || schoolVicePrincipalField == null) return;
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }
            String sql = "SELECT principal_name, vice_principal_name FROM schools ORDER BY school_id LIMIT 1;";
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    schoolPrincipalField.setText(rs.getString("principal_name") == null ? "" : rs.getString("principal_name"));
                    schoolVicePrincipalField.setText(rs.getString("vice_principal_name") == null ? "" : rs.getString("vice_principal_name"));
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "تعذر قراءة بيانات إدارة المدرسة."));
        }
    }

    /**
     * Loads the stored week counts and start dates for terms 1 and 2. A missing school, missing
     * term row, blank weeks value or database error falls back to 15 weeks and today's date.
     */
    private void loadSchoolTermData() {
        if (firstSemesterWeeksCombo == null || secondSemesterWeeksCombo == null
                || firstSemesterStartDatePicker == null || secondSemesterStartDatePicker == null) return;

        String firstWeeks = "15";
        String firstStartDate = "";
        String secondWeeks = "15";
        String secondStartDate = "";

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }
            ensureSchoolTermsTable(conn);
            int schoolId = getPrimarySchoolId(conn);
            if (schoolId <= 0) {
                firstSemesterWeeksCombo.setValue(firstWeeks);
                secondSemesterWeeksCombo.setValue(secondWeeks);
                firstSemesterStartDatePicker.setValue(LocalDate.now());
                secondSemesterStartDatePicker.setValue(LocalDate.now());
                return;
            }

            String sql = "SELECT term_order, weeks_count, start_date FROM school_terms WHERE school_id = ? ORDER BY term_order;";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, schoolId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        int termOrder = rs.getInt("term_order");
                        String weeks = rs.getString("weeks_count") == null ? "" : rs.getString("weeks_count").trim();
                        String startDate = rs.getString("start_date") == null ? "" : rs.getString("start_date").trim();
                        // Only term orders 1 and 2 are read, and any other stored term is ignored.
                        if (termOrder == 1) {
                            firstWeeks = weeks.isEmpty() ? "15" : weeks;
                            firstStartDate = startDate;
                        } else if (termOrder == 2) {
                            secondWeeks = weeks.isEmpty() ? "15" : weeks;
                            secondStartDate = startDate;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "تعذر قراءة بيانات الفصول الدراسية."));
        }

        // Reached after a database error as well, so the controls always end up holding the
        // defaults or the loaded values.
        firstSemesterWeeksCombo.setValue(firstWeeks);
        secondSemesterWeeksCombo.setValue(secondWeeks);
        firstSemesterStartDatePicker.setValue(parseSchoolTermDate(firstStartDate));
        secondSemesterStartDatePicker.setValue(parseSchoolTermDate(secondStartDate));
    }

    /**
     * Expects ISO yyyy-MM-dd text, which saveSchoolTermButton_Handeller writes through
     * LocalDate.toString. Blank or unparseable text gives today's date.
     */
    private LocalDate parseSchoolTermDate(String value) {
        if (value == null || value.trim().isEmpty()) return LocalDate.now();
        try {
            return LocalDate.parse(value.trim());
        } catch (Exception ex) {
            return LocalDate.now();
        }
    }

    /**
     * Turns a DatePicker into a popup-only Hijri date picker: typing is blocked, the field shows
     * the Hijri date, and the calendar cells and header are restyled.
     */
    private void setupSchoolTermDatePicker(DatePicker datePicker) {
        if (datePicker == null) return;

        datePicker.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        datePicker.setEditable(false);
        datePicker.getEditor().setEditable(false);
        datePicker.getEditor().setFocusTraversable(false);
        // Consuming every key event on both the editor and the picker means the value can change
        // only through a click in the popup.
        datePicker.getEditor().addEventFilter(KeyEvent.ANY, event -> event.consume());
        datePicker.addEventFilter(KeyEvent.ANY, event -> event.consume());

        // Shows the Gregorian value as a Hijri yyyy/MM/dd string, and null shows as "".
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (date == null) return "";
                HijrahDate hijrahDate = HijrahDate.from(date);
                return String.format("%04d/%02d/%02d",
                        hijrahDate.get(ChronoField.YEAR),
                        hijrahDate.get(ChronoField.MONTH_OF_YEAR),
                        hijrahDate.get(ChronoField.DAY_OF_MONTH));
            }
            @Override
            public LocalDate fromString(String string) {
                // Text is never parsed back into a date. The current value is returned, so editor
                // text cannot alter the selection.
                return datePicker.getValue();
            }
        });

        datePicker.setDayCellFactory(picker -> createSchoolTermDateCell(datePicker));
        // Deferred with runLater because the popup nodes that customizeSchoolTermDatePickerPopup
        // looks up exist only after the popup has been shown.
        datePicker.setOnShown(e -> Platform.runLater(() -> customizeSchoolTermDatePickerPopup(datePicker)));

        // A new skin replaces the arrow and popup nodes, so the customisations are applied again
        // each time the skin changes.
        datePicker.skinProperty().addListener((obs, oldSkin, newSkin) -> Platform.runLater(() -> {
            showSchoolTermDatePickerArrow(datePicker);
            customizeSchoolTermDatePickerPopup(datePicker);
        }));

        // The first pass also runs later, once the initial skin has been built.
        Platform.runLater(() -> {
            showSchoolTermDatePickerArrow(datePicker);
            customizeSchoolTermDatePickerPopup(datePicker);
        });
    }

    /**
     * Finds the arrow nodes by CSS class and forces them visible and managed, then applies the
     * arrow's sizing and colour styles.
     */
    private void showSchoolTermDatePickerArrow(DatePicker datePicker) {
        if (datePicker == null) return;
        Node arrowButton = datePicker.lookup(".arrow-button");
        Node arrow = datePicker.lookup(".arrow");
        if (arrowButton != null) {
            arrowButton.setManaged(true);
            arrowButton.setVisible(true);
            arrowButton.getStyleClass().add("SettingPageController-moved-style-003");
            applyInlineStyle(arrowButton, "SettingPageController-moved-style-003");
        }
        if (arrow != null) {
            arrow.setManaged(true);
            arrow.setVisible(true);
            arrow.getStyleClass().add("SettingPageController-moved-style-004");
            applyInlineStyle(arrow, "SettingPageController-moved-style-004");
        }
    }

    /**
     * Each day cell shows a large centred Hijri day number with a small Gregorian day number in
     * the bottom-left corner. Both are shown as one graphic.
     */
    private DateCell createSchoolTermDateCell(DatePicker ownerPicker) {
        return new DateCell() {
            private final Label hijriDay = new Label();
            private final Label gregorianDay = new Label();
            private final StackPane dayBox = new StackPane();

            {
                hijriDay.setAlignment(Pos.CENTER);
                gregorianDay.setAlignment(Pos.CENTER_LEFT);
                hijriDay.getStyleClass().add("SettingPageController-moved-style-005");
                SettingPageController.this.applyInlineStyle(hijriDay, "SettingPageController-moved-style-005");
                gregorianDay.getStyleClass().add("SettingPageController-moved-style-006");
                SettingPageController.this.applyInlineStyle(gregorianDay, "SettingPageController-moved-style-006");
                StackPane.setAlignment(hijriDay, Pos.CENTER);
                StackPane.setAlignment(gregorianDay, Pos.BOTTOM_LEFT);
                StackPane.setMargin(gregorianDay, new Insets(0, 0, 2, 4));
                dayBox.getChildren().addAll(hijriDay, gregorianDay);
                dayBox.setMinSize(42, 34);
                dayBox.setPrefSize(42, 34);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                // Restyles the cell whenever its selection changes, so the selected style follows
                // the picker's value without waiting for an item update.
                selectedProperty().addListener((obs, oldValue, newValue) ->
                        SettingPageController.this.updateSchoolTermDateCellStyle(this, getItem(), hijriDay, gregorianDay, ownerPicker));
            }

            // Cells are reused as the popup moves between months, so every update clears the text
            // and the secondary-text property, then either removes the graphic and custom classes
            // or rebuilds them for the new date.
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                setText("");
                getProperties().remove("DateCell.secondaryText");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (empty || item == null) {
                    setText("");
                    getProperties().remove("DateCell.secondaryText");
                    setGraphic(null);
                    getStyleClass().removeAll(
                            "school-term-date-cell",
                            "school-term-date-cell-hijri-first",
                            "school-term-date-cell-gregorian-first",
                            "school-term-date-cell-dual-first",
                            "school-term-date-cell-today",
                            "school-term-date-cell-selected"
                    );
                } else {
                    HijrahDate hijrahDate = HijrahDate.from(item);
                    hijriDay.setText(String.valueOf(hijrahDate.get(ChronoField.DAY_OF_MONTH)));
                    gregorianDay.setText(String.valueOf(item.getDayOfMonth()));
                    setGraphic(dayBox);
                    setText("");
                    getProperties().remove("DateCell.secondaryText");
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    SettingPageController.this.updateSchoolTermDateCellStyle(this, item, hijriDay, gregorianDay, ownerPicker);
                }
            }
        };
    }

    /**
     * Rebuilds the cell's custom style classes from scratch each time, so a reused cell carries no
     * stale state. Dual-first means both calendars start a month on that day.
     */
    private void updateSchoolTermDateCellStyle(DateCell cell, LocalDate item, Label hijriDay, Label gregorianDay, DatePicker ownerPicker) {
        if (cell == null || item == null) return;
        int hijriDayNumber = HijrahDate.from(item).get(ChronoField.DAY_OF_MONTH);
        int gregorianDayNumber = item.getDayOfMonth();
        boolean selectedDate = ownerPicker != null && ownerPicker.getValue() != null && item.equals(ownerPicker.getValue());
        boolean todayDate = item.equals(LocalDate.now());

        // All custom classes are removed before any are added, so a cell that was "today" or
        // "selected" for an earlier date loses those classes.
        cell.getStyleClass().removeAll(
                "school-term-date-cell",
                "school-term-date-cell-hijri-first",
                "school-term-date-cell-gregorian-first",
                "school-term-date-cell-dual-first",
                "school-term-date-cell-today",
                "school-term-date-cell-selected"
        );
        cell.getStyleClass().add("school-term-date-cell");
        // The first day of a Hijri month, a Gregorian month or both gets its own class. For
        // example, a date that is the 1st in both calendars gets the dual class only, not the
        // single-calendar ones.
        if (hijriDayNumber == 1 && gregorianDayNumber == 1) {
            cell.getStyleClass().add("school-term-date-cell-dual-first");
        } else if (hijriDayNumber == 1) {
            cell.getStyleClass().add("school-term-date-cell-hijri-first");
        } else if (gregorianDayNumber == 1) {
            cell.getStyleClass().add("school-term-date-cell-gregorian-first");
        }
        if (todayDate) cell.getStyleClass().add("school-term-date-cell-today");
        if (selectedDate) cell.getStyleClass().add("school-term-date-cell-selected");

        hijriDay.getStyleClass().add("SettingPageController-moved-style-007");
        applyInlineStyle(hijriDay, "SettingPageController-moved-style-007");
        gregorianDay.getStyleClass().add("SettingPageController-moved-style-008");
        applyInlineStyle(gregorianDay, "SettingPageController-moved-style-008");
    }

    /**
     * The header text is refreshed on every call. The mouse and key filters, however, are
     * installed only once per popup, and a flag in the node's properties map records that they are
     * in place.
     */
    private void customizeSchoolTermDatePickerPopup(DatePicker datePicker) {
        Node popupContent = getSchoolTermDatePickerPopupContent(datePicker);
        if (popupContent == null) return;
        updateSchoolTermDatePickerPopupHeader(datePicker, popupContent);
        // Without this guard, every show or skin change would add another pair of filters to the
        // same popup.
        if (Boolean.TRUE.equals(popupContent.getProperties().get("schoolTermPopupHeaderInstalled"))) return;
        popupContent.getProperties().put("schoolTermPopupHeaderInstalled", true);
        popupContent.addEventFilter(MouseEvent.MOUSE_RELEASED, e ->
                Platform.runLater(() -> updateSchoolTermDatePickerPopupHeader(datePicker, popupContent)));
        popupContent.addEventFilter(KeyEvent.KEY_RELEASED, e ->
                Platform.runLater(() -> updateSchoolTermDatePickerPopupHeader(datePicker, popupContent)));
    }

    /**
     * The popup content is first looked up under the picker itself. If it is not found there, the
     * other showing windows are scanned, because the calendar popup is displayed in its own
     * window.
     */
    private Node getSchoolTermDatePickerPopupContent(DatePicker datePicker) {
        if (datePicker == null) return null;
        Node popupContent = datePicker.lookup(".date-picker-popup");
        if (popupContent != null) return popupContent;
        Scene scene = datePicker.getScene();
        if (scene == null || scene.getWindow() == null) return null;
        // The picker's own window is skipped, and the first showing window whose scene contains a
        // date-picker popup is used.
        for (Window window : Window.getWindows()) {
            if (window == null || !window.isShowing() || window == scene.getWindow()) continue;
            Scene popupScene = window.getScene();
            if (popupScene == null || popupScene.getRoot() == null) continue;
            Node found = popupScene.getRoot().lookup(".date-picker-popup");
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Replaces the month-year header with a single Hijri month title. The first label found gets
     * the title, and the other labels are emptied, hidden and unmanaged so they take no space.
     */
    private void updateSchoolTermDatePickerPopupHeader(DatePicker datePicker, Node popupContent) {
        if (popupContent == null) return;
        Node monthYearPane = popupContent.lookup(".month-year-pane");
        if (monthYearPane == null) return;
        List<Label> headerLabels = new ArrayList<>();
        collectDirectHeaderLabels(monthYearPane, headerLabels);
        if (headerLabels.isEmpty()) return;
        String title = visibleHijriMonthTitle(popupContent, datePicker == null ? null : datePicker.getValue());
        Label mainLabel = headerLabels.get(0);
        mainLabel.setText(title);
        mainLabel.setAlignment(Pos.CENTER);
        mainLabel.setMaxWidth(Double.MAX_VALUE);
        mainLabel.getStyleClass().add("SettingPageController-moved-style-009");
        applyInlineStyle(mainLabel, "SettingPageController-moved-style-009");
        mainLabel.setVisible(true);
        mainLabel.setManaged(true);
        for (int i = 1; i < headerLabels.size(); i++) {
            headerLabels.get(i).setText("");
            headerLabels.get(i).setVisible(false);
            headerLabels.get(i).setManaged(false);
        }
    }

    /**
     * Collects labels depth-first in child order and does not descend into a Label, so the month
     * label comes before any label inside the navigation buttons.
     */
    private void collectDirectHeaderLabels(Node node, List<Label> labels) {
        if (node == null) return;
        if (node instanceof Label) {
            labels.add((Label) node);
            return;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collectDirectHeaderLabels(child, labels);
            }
        }
    }

    /**
     * Picks the Gregorian month with the most visible day cells and turns its first and last
     * visible dates into a Hijri range title. For example, a grid showing 30 March to 10 May has
     * 30 April cells, so 1 April and 30 April are converted.
     */
    private String visibleHijriMonthTitle(Node popupContent, LocalDate fallbackDate) {
        List<LocalDate> visibleDates = new ArrayList<>();
        for (Node node : popupContent.lookupAll(".day-cell")) {
            if (!(node instanceof DateCell)) continue;
            LocalDate date = ((DateCell) node).getItem();
            if (date != null) visibleDates.add(date);
        }
        if (visibleDates.isEmpty()) {
            return hijriMonthRangeTitle(
                    fallbackDate == null ? LocalDate.now() : fallbackDate,
                    fallbackDate == null ? LocalDate.now() : fallbackDate
            );
        }
        int selectedYear = visibleDates.get(0).getYear();
        int selectedMonth = visibleDates.get(0).getMonthValue();
        // Ties keep the month found first, because only a strictly larger count replaces the
        // current choice.
        int bestCount = 0;
        for (LocalDate date : visibleDates) {
            int count = 0;
            for (LocalDate other : visibleDates) {
                if (date.getYear() == other.getYear() && date.getMonthValue() == other.getMonthValue()) {
                    count++;
                }
            }
            if (count > bestCount) {
                bestCount = count;
                selectedYear = date.getYear();
                selectedMonth = date.getMonthValue();
            }
        }
        LocalDate first = null;
        LocalDate last = null;
        for (LocalDate date : visibleDates) {
            if (date.getYear() != selectedYear || date.getMonthValue() != selectedMonth) continue;
            if (first == null || date.isBefore(first)) first = date;
            if (last == null || date.isAfter(last)) last = date;
        }
        // A fallback for the case where no visible date falls in the chosen month. It then spans
        // the whole month of the picker's value, or of today.
        if (first == null || last == null) {
            LocalDate base = fallbackDate == null ? LocalDate.now() : fallbackDate;
            first = base.withDayOfMonth(1);
            last = base.withDayOfMonth(base.lengthOfMonth());
        }
        return hijriMonthRangeTitle(first, last);
    }

    /**
     * A single Gregorian month usually spans two Hijri months. The title shows one name and year
     * when both dates fall in the same Hijri month, "name - name year" when they share a year, and
     * both years otherwise.
     */
    private String hijriMonthRangeTitle(LocalDate first, LocalDate last) {
        HijrahDate firstHijri = HijrahDate.from(first);
        HijrahDate lastHijri = HijrahDate.from(last);
        int firstMonth = firstHijri.get(ChronoField.MONTH_OF_YEAR);
        int lastMonth = lastHijri.get(ChronoField.MONTH_OF_YEAR);
        int firstYear = firstHijri.get(ChronoField.YEAR);
        int lastYear = lastHijri.get(ChronoField.YEAR);
        if (firstMonth == lastMonth && firstYear == lastYear) {
            return hijriMonthName(firstMonth) + " " + firstYear;
        }
        if (firstYear == lastYear) {
            return hijriMonthName(firstMonth) + " - " + hijriMonthName(lastMonth) + " " + lastYear;
        }
        return hijriMonthName(firstMonth) + " " + firstYear + " - " + hijriMonthName(lastMonth) + " " + lastYear;
    }

    /**
     * Maps Hijri month numbers 1 to 12 to their names, and returns "" for any other number.
     */
    private String hijriMonthName(int month) {
        switch (month) {
            case 1: return "محرم";
            case 2: return "صفر";
            case 3: return "ربيع الأول";
            case 4: return "ربيع الآخر";
            case 5: return "جمادى الأولى";
            case 6: return "جمادى الآخرة";
            case 7: return "رجب";
            case 8: return "شعبان";
            case 9: return "رمضان";
            case 10: return "شوال";
            case 11: return "ذو القعدة";
            case 12: return "ذو الحجة";
            default: return "";
        }
    }

    /**
     * Creates a text cell that cuts long values with the given overrun style and never wraps.
     * Empty cells reset the overrun to CLIP, so a reused cell does not keep the ellipsis style.
     */
    private <S> TableCell<S, String> createEllipsisCell(OverrunStyle overrunStyle) {
        return new TableCell<S, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTooltip(null);
                    setTextOverrun(OverrunStyle.CLIP);
                } else {
                    setText(item);
                    setTooltip(null);
                    setTextOverrun(overrunStyle);
                    setWrapText(false);
                }
            }
        };
    }

    /**
     * Reloads the teacher list sorted by name and then refreshes the count label. Database errors
     * are only printed, which leaves the list cleared.
     */
    private void showTeacher() {
        teacherOblist.clear();
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }
            String sql = "SELECT teacher_id, teacher_name FROM teachers ORDER BY teacher_name ASC;";
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    teacherOblist.add(new Teacher(rs.getInt("teacher_id"), rs.getString("teacher_name")));
                }
            }
            if (teacherTable != null) teacherTable.setItems(teacherOblist);

            // The count comes from its own query instead of the list size.
            // teacher_delete_button_Handeller later decrements it by parsing this label.
            sql = "SELECT COUNT(*) AS total FROM teachers;";
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                if (rs.next() && teacherNum != null) teacherNum.setText("" + rs.getInt("total"));
            }
        } catch (SQLException e) { System.out.println(e.getMessage()); }
    }

    /**
     * All teacher dialogs use the same 520-wide custom dialog with confirm and cancel buttons. The
     * supplier's boolean result is returned to showCustomDialog.
     */
    private void DialogModelWindow(String title, VBox customContent, Supplier<Boolean> onConfirm) {
        getDashboard().showCustomDialog(title, customContent, 520, 0,
                "موافق", "إلغاء", onConfirm);
    }

    @FXML
    private void teacher_adding_button_Handeller(ActionEvent event) {
        Label nameLabel = new Label("اسم المعلم/ة:");
        Label phoneLabel = new Label("رقم الجوال:");
        TextField NameText = new TextField();
        TextField PhoneText = new TextField();

        nameLabel.setPrefWidth(120); nameLabel.getStyleClass().add("SettingPageController-moved-style-010"); applyInlineStyle(nameLabel, "SettingPageController-moved-style-010");
        phoneLabel.setPrefWidth(120); phoneLabel.getStyleClass().add("SettingPageController-moved-style-010"); applyInlineStyle(phoneLabel, "SettingPageController-moved-style-010");
        NameText.setPrefWidth(300); NameText.setPromptText("اكتب اسم المعلم/ة"); NameText.getStyleClass().add("SettingPageController-moved-style-011"); applyInlineStyle(NameText, "SettingPageController-moved-style-011");
        PhoneText.setPrefWidth(300); PhoneText.setPromptText("اكتب رقم الجوال"); PhoneText.getStyleClass().add("SettingPageController-moved-style-011"); applyInlineStyle(PhoneText, "SettingPageController-moved-style-011");

        GridPane controls = new GridPane();
        controls.setAlignment(Pos.CENTER);
        controls.setHgap(12); controls.setVgap(12);
        // Right-to-left layout puts the labels, in column 0, on the right and the fields on the
        // left.
        controls.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        controls.getStyleClass().add("controls-in-dilogContent");
        controls.getStyleClass().add("SettingPageController-moved-style-012"); applyInlineStyle(controls, "SettingPageController-moved-style-012");
        controls.add(nameLabel, 0, 0); controls.add(NameText, 1, 0);
        controls.add(phoneLabel, 0, 1); controls.add(PhoneText, 1, 1);

        VBox box = new VBox(controls);
        box.setAlignment(Pos.CENTER);

        // Validation and the insert run inside the confirm callback. Every path returns false
        // except the successful insert.
        DialogModelWindow("إضافة بيانات معلم/ة:", box, () -> {
            String teacherName = NameText.getText() == null ? "" : NameText.getText().trim();
            String teacherPhone = PhoneText.getText() == null ? "" : PhoneText.getText().trim();
            if (teacherName.isEmpty()) {
                showWarningMessage("رسالة تنبيه:", "ادخلت قيمة غير صحيحة  في احد الحقول !");
                return false;
            }
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) { showWarningMessage("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."); return false; }
                // The exact name is checked before the insert, so two teachers with the same
                // trimmed name are refused. The phone may be empty.
                String checkSql = "SELECT teacher_id FROM teachers WHERE teacher_name = ?;";
                try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                    checkStmt.setString(1, teacherName);
                    try (ResultSet rs = checkStmt.executeQuery()) {
                        if (rs.next()) { showWarningMessage("رسالة تنبيه:", "اسم المعلم/ة موجود !"); return false; }
                    }
                }
                String insertSql = "INSERT INTO teachers(teacher_name, phone) VALUES(?, ?);";
                try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                    insertStmt.setString(1, teacherName);
                    insertStmt.setString(2, teacherPhone);
                    insertStmt.executeUpdate();
                }
                // The table is reloaded from the database so the new row appears in name order
                // with its real id.
                showTeacher();
                showInfoMessage("رسالة تأكيد:", "تم إضافة المعلم/ة بنجاح.");
                return true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء حفظ البيانات.");
                return false;
            }
        });
    }

    @FXML
    private void teacher_edit_button_Handeller(ActionEvent event) {
        // Needs a selected row. The current phone is read from the database because the Teacher
        // object shown in the table carries only the id and name.
        Teacher teacher = teacherTable == null ? null : teacherTable.getSelectionModel().getSelectedItem();
        if (teacher == null) { showMessageBox("رسالة تنبيه:", "اختر المعلم/ة لعرض البيانات الخاصة به !"); return; }
        int teacherId = teacher.getId();
        String currentPhone = "";
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) { showWarningMessage("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."); return; }
            String sql = "SELECT phone FROM teachers WHERE teacher_id = ? LIMIT 1;";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, teacherId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) { currentPhone = rs.getString("phone"); if (currentPhone == null) currentPhone = ""; }
                }
            }
        } catch (SQLException ex) { ex.printStackTrace(); showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء قراءة البيانات."); return; }

        Label nameLabel = new Label("اسم المعلم/ة:");
        Label phoneLabel = new Label("رقم الجوال:");
        TextField NameText = new TextField();
        TextField PhoneText = new TextField();

        nameLabel.setPrefWidth(120); nameLabel.getStyleClass().add("SettingPageController-moved-style-013"); applyInlineStyle(nameLabel, "SettingPageController-moved-style-013");
        phoneLabel.setPrefWidth(120); phoneLabel.getStyleClass().add("SettingPageController-moved-style-013"); applyInlineStyle(phoneLabel, "SettingPageController-moved-style-013");
        NameText.setPrefWidth(260); NameText.getStyleClass().add("SettingPageController-moved-style-014"); applyInlineStyle(NameText, "SettingPageController-moved-style-014");
        NameText.setText(teacher.getName());
        PhoneText.setPrefWidth(260); PhoneText.getStyleClass().add("SettingPageController-moved-style-014"); applyInlineStyle(PhoneText, "SettingPageController-moved-style-014");
        PhoneText.setText(currentPhone);

        GridPane controls = new GridPane();
        controls.setAlignment(Pos.CENTER);
        controls.setHgap(12); controls.setVgap(12);
        controls.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        controls.getStyleClass().add("controls-in-dilogContent");
        controls.getStyleClass().add("SettingPageController-moved-style-015"); applyInlineStyle(controls, "SettingPageController-moved-style-015");
        controls.add(nameLabel, 0, 0); controls.add(NameText, 1, 0);
        controls.add(phoneLabel, 0, 1); controls.add(PhoneText, 1, 1);

        VBox box = new VBox(controls);
        box.setAlignment(Pos.CENTER);

        DialogModelWindow("تعديل بيانات المعلم/ة:", box, () -> {
            String teacherNameAfter = NameText.getText() == null ? "" : NameText.getText().trim();
            String teacherPhoneAfter = PhoneText.getText() == null ? "" : PhoneText.getText().trim();
            if (teacherNameAfter.isEmpty()) { showWarningMessage("رسالة تنبيه:", "ادخلت قيمة غير صحيحة  في احد الحقول !"); return false; }
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) { showWarningMessage("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."); return false; }
                String sql = "SELECT teacher_id FROM teachers WHERE teacher_name = ?;";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, teacherNameAfter);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // A same-name row is a conflict only when it belongs to another teacher,
                        // so saving with an unchanged name is allowed.
                        if (rs.next() && rs.getInt("teacher_id") != teacherId) {
                            showWarningMessage("رسالة تنبيه:", "اسم المعلم/ة موجود !"); return false;
                        }
                    }
                }
                sql = "UPDATE teachers SET teacher_name = ?, phone = ? WHERE teacher_id = ?;";
                try (PreparedStatement updatePstmt = conn.prepareStatement(sql)) {
                    updatePstmt.setString(1, teacherNameAfter);
                    updatePstmt.setString(2, teacherPhoneAfter);
                    updatePstmt.setInt(3, teacherId);
                    updatePstmt.executeUpdate();
                }
                // The selected object is updated before the reload, so it matches the database
                // even though showTeacher then replaces the list's contents.
                teacher.setName(teacherNameAfter);
                showTeacher();
                showInfoMessage("رسالة تأكيد:", "تم تعديل المعلم/ة بنجاح.");
                return true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء حفظ البيانات.");
                return false;
            }
        });
    }

    @FXML
    private void teacher_delete_button_Handeller(ActionEvent event) {
        // Deletes by id after confirmation, then removes the row from the table in place instead
        // of reloading the list.
        Teacher teacher = teacherTable == null ? null : teacherTable.getSelectionModel().getSelectedItem();
        if (teacher == null) {
            showMessageBox("رسالة تنبيه:", "اختر المعلم/ة الذي تريد حذف بياناته !");
            return;
        }
        String msg = "هل تريد فعلاً حذف بيانات المعلم/ة:\n" + teacher.getName() + " ؟";
        if (!showConfirmMessage("حذف بيانات المعلم/ة:", msg)) return;
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) { showMessageBox("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."); return; }
            String sql = "DELETE FROM teachers WHERE teacher_id = ?;";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, teacher.getId());
                pstmt.executeUpdate();
            }
            if (teacherTable != null) teacherTable.getItems().remove(teacher);
            // The count label is decremented locally. It assumes the label holds the integer that
            // showTeacher wrote.
            int holdTotalTeacher = this.teacherNum == null ? 0 : Integer.parseInt(this.teacherNum.getText());
            if (this.teacherNum != null) this.teacherNum.setText("" + (--holdTotalTeacher));
            showMessageBox("رسالة تأكيد:", "تم حذف المعلم/ة بنجاح.");
        } catch (SQLException ex) { ex.printStackTrace(); }
    }

    /**
     * Creates school_terms only if it does not exist. Rows link to a school by school_id and to a
     * term by term_order, and weeks_count defaults to 15.
     */
    private void ensureSchoolTermsTable(Connection conn) throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS school_terms (term_id INTEGER PRIMARY KEY AUTOINCREMENT,school_id INTEGER,term_order INTEGER NOT NULL,term_name TEXT NOT NULL,weeks_count INTEGER NOT NULL DEFAULT 15,start_date TEXT,FOREIGN KEY (school_id) REFERENCES schools(school_id));";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) { pstmt.executeUpdate(); }
    }

    /**
     * The school with the lowest id is treated as the school for terms and admin data. 0 means the
     * schools table is empty.
     */
    private int getPrimarySchoolId(Connection conn) throws SQLException {
        String sql = "SELECT school_id FROM schools ORDER BY school_id LIMIT 1;";
        try (PreparedStatement pstmt = conn.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) return rs.getInt("school_id");
        }
        return 0;
    }

    /**
     * Works as an upsert: any existing row for the same school and term order is deleted, then a
     * new one is inserted, so each pair keeps at most one row.
     */
    private void saveSchoolTerm(Connection conn, int schoolId, int termOrder, String termName, String weeksCount, String startDate) throws SQLException {
        String deleteSql = "DELETE FROM school_terms WHERE school_id = ? AND term_order = ?;";
        try (PreparedStatement pstmt = conn.prepareStatement(deleteSql)) {
            pstmt.setInt(1, schoolId); pstmt.setInt(2, termOrder); pstmt.executeUpdate();
        }
        String insertSql = "INSERT INTO school_terms (school_id, term_order, term_name, weeks_count, start_date) VALUES (?, ?, ?, ?, ?);";
        try (PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
            pstmt.setInt(1, schoolId); pstmt.setInt(2, termOrder); pstmt.setString(3, termName);
            // The week count is parsed with parseInteger, so non-numeric text would be stored as
            // 0.
            pstmt.setInt(4, parseInteger(weeksCount)); pstmt.setString(5, startDate);
            pstmt.executeUpdate();
        }
    }

    @FXML
    private void saveSchoolAdminButton_Handeller(ActionEvent event) {
        // Saves only the two admin names, to the lowest-id school. When no school row exists, the
        // update changes nothing and the user is told so.
        String principalName = schoolPrincipalField.getText() == null ? "" : schoolPrincipalField.getText().trim();
        String vicePrincipalName = schoolVicePrincipalField.getText() == null ? "" : schoolVicePrincipalField.getText().trim();
        ensureSchoolAdminColumns();
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) { showMessageBox("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات."); return; }
            String sql = "UPDATE schools SET principal_name = ?, vice_principal_name = ? WHERE school_id = (SELECT school_id FROM schools ORDER BY school_id LIMIT 1);";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, principalName); pstmt.setString(2, vicePrincipalName);
                int updated = pstmt.executeUpdate();
                if (updated > 0) showMessageBox("رسالة تأكيد:", "تم حفظ بيانات إدارة المدرسة بنجاح.");
                else showMessageBox("رسالة تنبيه:", "لا توجد بيانات مدرسة محفوظة لتحديثها.");
            }
        } catch (SQLException ex) { ex.printStackTrace(); showMessageBox("رسالة تنبيه:", "حدث خطأ أثناء حفظ بيانات إدارة المدرسة."); }
    }

    @FXML
    private void saveSchoolTermButton_Handeller(ActionEvent event) {
        // Both week counts and both start dates are required. A missing combo, date or picker
        // stops the save before the database is opened.
        String firstWeeks = firstSemesterWeeksCombo != null && firstSemesterWeeksCombo.getValue() != null
                ? firstSemesterWeeksCombo.getValue().trim() : "";
        String secondWeeks = secondSemesterWeeksCombo != null && secondSemesterWeeksCombo.getValue() != null
                ? secondSemesterWeeksCombo.getValue().trim() : "";
        LocalDate firstStartDate = firstSemesterStartDatePicker == null ? null : firstSemesterStartDatePicker.getValue();
        LocalDate secondStartDate = secondSemesterStartDatePicker == null ? null : secondSemesterStartDatePicker.getValue();

        if (firstWeeks.isEmpty() || secondWeeks.isEmpty() || firstStartDate == null || secondStartDate == null) {
            showMessageBox("رسالة تنبيه:", "اختر عدد الأسابيع وتاريخ بداية الفصل لكل فصل دراسي أولاً.");
            return;
        }

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                showMessageBox("رسالة تنبيه:", "فشل الاتصال بقاعدة البيانات.");
                return;
            }
            ensureSchoolTermsTable(conn);
            int schoolId = getPrimarySchoolId(conn);
            if (schoolId <= 0) {
                showMessageBox("رسالة تنبيه:", "لا توجد بيانات مدرسة محفوظة لتحديثها.");
                return;
            }
            // Both terms and the admin names are written in one transaction, so a failure leaves
            // none of them changed.
            conn.setAutoCommit(false);
            try {
                // Dates are stored as ISO text through LocalDate.toString, the format that
                // parseSchoolTermDate reads back.
                saveSchoolTerm(conn, schoolId, 1, "الفصل الدراسي الأول", firstWeeks, firstStartDate.toString());
                saveSchoolTerm(conn, schoolId, 2, "الفصل الدراسي الثاني", secondWeeks, secondStartDate.toString());
                saveSchoolAdminData(conn, schoolId);
                conn.commit();
                showMessageBox("رسالة تأكيد:", "تم حفظ البيانات بنجاح.");
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            showMessageBox("رسالة تنبيه:", "حدث خطأ أثناء حفظ البيانات.");
        }
    }

    /**
     * Writes the principal names from the fields onto the given school, with null or missing
     * fields stored as "". It is called inside the term-save transaction and leaves committing to
     * the caller.
     */
    private void saveSchoolAdminData(Connection conn, int schoolId) throws SQLException {
        String principalName = schoolPrincipalField != null && schoolPrincipalField.getText() != null
                ? schoolPrincipalField.getText().trim() : "";
        String vicePrincipalName = schoolVicePrincipalField != null && schoolVicePrincipalField.getText() != null
                ? schoolVicePrincipalField.getText().trim() : "";
        String sql = "UPDATE schools SET principal_name = ?, vice_principal_name = ? WHERE school_id = ?;";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, principalName);
            pstmt.setString(2, vicePrincipalName);
            pstmt.setInt(3, schoolId);
            pstmt.executeUpdate();
        }
    }

    @FXML
    private void teacher_upload_button_Handeller(ActionEvent event) {
        // Opens a single-file chooser and runs the teacher import inside the dashboard loader.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختيار ملف اسماء المعلمين");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel files", "*.xls", "*.xlsx"));

        getDashboard().hideTopMessageBarNow();
        File file = fileChooser.showOpenDialog(null);
        if (file == null) return;

        getDashboard().runWithLoader(() -> teacherImportFile(file));
    }

    /**
     * Replaces the whole teacher list with the names in sheet 0 of a workbook. The workbook is not
     * a try-with-resources variable, so the finally block closes it on every path.
     */
    private void teacherImportFile(File file) {
        Workbook workbook = null;
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "لم يتم الاتصال بقاعدة البيانات ."));
                return;
            }
            ZipSecureFile.setMinInflateRatio(0.001);
            workbook = WorkbookFactory.create(file, null, true);
            Sheet thisSheet = workbook.getSheetAt(0);
            // The header must sit at row index 14, and its cell in column 21 must equal the name
            // heading exactly after trimming. Otherwise the file is rejected before anything is
            // deleted.
            Row headerRow = thisSheet.getRow(14);
            if (headerRow == null) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "هذا الملف ليس المطلوب .. تأكد من رفع ملف اسماء المعلمين الصحيح !"));
                return;
            }
            Cell header21 = headerRow.getCell(21);
            String headerName21 = header21 != null ? getCellValueAsString(header21).trim() : "";
            if (!headerName21.equals("الإسم")) {
                Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "هذا الملف ليس المطلوب .. تأكد من رفع ملف اسماء المعلمين الصحيح !"));
                return;
            }
            // Teachers are deleted and their id counter reset in autocommit mode, so a later
            // failure while inserting leaves a partial list.
            try (PreparedStatement delStmt = conn.prepareStatement("DELETE FROM teachers");
                 PreparedStatement resetStmt = conn.prepareStatement("DELETE FROM sqlite_sequence WHERE name = 'teachers'")) {
                delStmt.executeUpdate();
                resetStmt.executeUpdate();
            }
            String insertSql = "INSERT INTO teachers(teacher_name, phone) VALUES(?, ?)";
            try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                // Data starts on the row after the header. Names are read from column 21 and
                // phones from column 5, and rows with a blank name are skipped.
                for (int r = 15; r <= thisSheet.getLastRowNum(); r++) {
                    Row row = thisSheet.getRow(r);
                    if (row == null) continue;
                    String name = getCellValueAsString(row.getCell(21)).trim();
                    String phone = getCellValueAsString(row.getCell(5)).trim();
                    if (!name.isEmpty()) {
                        insertStmt.setString(1, name);
                        insertStmt.setString(2, phone);
                        insertStmt.executeUpdate();
                    }
                }
            }
            Platform.runLater(() -> {
                showMessageBox("رسالة تأكيد:", "تم إدراج اسماء المعلمين بنجاح .");
                showTeacher();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> showMessageBox("رسالة تنبيه:", "فشل قراءة الملف .. تأكد من أن الملف صحيح وغير تالف!"));
        } finally {
            // Errors while closing are ignored so they cannot replace the result message already
            // posted.
            try { if (workbook != null) workbook.close(); } catch (Exception ignored) {}
        }
    }

    // =========================================================================
    // MESSAGE HELPERS
    // =========================================================================

    @Override
    public void setMainController(MainDashboardController mainController) {
        this.mainController = mainController;
    }

    /**
     * The injected dashboard is preferred, then the dashboard's active instance. With neither
     * available it throws IllegalStateException rather than returning null.
     */
    private MainDashboardController getDashboard() {
        if (mainController != null) return mainController;
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard != null) return dashboard;
        throw new IllegalStateException("MainDashboardController is not active.");
    }

    /**
     * The dashboard is resolved on the calling thread, and the dialog is posted with runLater. The
     * title alone decides whether it appears as a warning or as info.
     */
    private void showMessageBox(String title, String message) {
        MainDashboardController dashboard = getDashboard();
        Platform.runLater(() -> {
            if (isWarningTitle(title)) dashboard.showWarningMessage(title, message);
            else dashboard.showInfoMessage(title, message);
        });
    }

    /**
     * Returns the dashboard's answer directly, so callers block on it and act only when it is
     * true.
     */
    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    /**
     * A title containing the alert, warning or error word counts as a warning. The alert-titled
     * calls in this class therefore show as warnings, and the confirmation-titled ones as info.
     */
    private boolean isWarningTitle(String title) {
        if (title == null) return false;
        return title.contains("تنبيه") || title.contains("تحذير") || title.contains("خطأ");
    }

    /**
     * Unlike showMessageBox, the dashboard is resolved inside the posted task, on the FX thread.
     */
    private void showInfoMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

    private void applyInlineStyle(TableColumnBase<?, ?> column, String styleClass) {
        if (column == null || styleClass == null) return;
        String style = inlineStyleFor(styleClass);
        if (style == null || style.isEmpty()) return;
        String oldStyle = column.getStyle();
        if (oldStyle == null || oldStyle.trim().isEmpty()) {
            column.setStyle(style);
        } else if (!oldStyle.contains(style)) {
            column.setStyle(oldStyle.trim() + (oldStyle.trim().endsWith(";") ? " " : "; ") + style);
        }
    }

    /**
     * Looks up the CSS text for a style key and appends it to the node's inline style. An unknown
     * key gives "", which makes this a no-op.
     */
    private void applyInlineStyle(Node node, String styleClass) {
        if (node == null || styleClass == null) return;
        String style = inlineStyleFor(styleClass);
        if (style == null || style.isEmpty()) return;
        appendInlineStyle(node, style);
    }

    /**
     * Adds a separator only when the existing style does not already end in one, and skips the
     * append if the exact text is already present. For example, "-fx-a: 1" becomes "-fx-a: 1; "
     * followed by the new style, and repeated calls from reused cells do not make it grow.
     */
    private void appendInlineStyle(Node node, String style) {
        String oldStyle = node.getStyle();
        if (oldStyle == null || oldStyle.trim().isEmpty()) {
            node.setStyle(style);
        } else if (!oldStyle.contains(style)) {
            node.setStyle(oldStyle.trim() + (oldStyle.trim().endsWith(";") ? " " : "; ") + style);
        }
    }

    /**
     * Maps each style key used in this class to inline CSS text. Several keys share the same text,
     * and any other key returns "".
     */
    private String inlineStyleFor(String styleClass) {
        switch (styleClass) {
            case "SettingPageController-moved-style-001": return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important; -fx-text-fill: #2f4f7f !important; -fx-alignment: center !important; -fx-padding: 0 0 6 0 !important;";
            case "SettingPageController-moved-style-002": return "-fx-text-fill: #b8c2cc !important; -fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important;";
            case "SettingPageController-moved-style-003": return "-fx-padding: 0 8 0 8 !important; -fx-min-width: 34 !important; -fx-pref-width: 34 !important; -fx-max-width: 34 !important; -fx-background-color: transparent !important;";
            case "SettingPageController-moved-style-004": return "-fx-background-color: #374151 !important; -fx-padding: 4 !important;";
            case "SettingPageController-moved-style-005": return "-fx-text-fill: #1F2A44 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "SettingPageController-moved-style-006": return "-fx-text-fill: #E67E22 !important; -fx-font-size: 10px !important; -fx-font-weight: bold !important;";
            case "SettingPageController-moved-style-007": return "-fx-text-fill: #1F2A44 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "SettingPageController-moved-style-008": return "-fx-text-fill: #E67E22 !important; -fx-font-size: 10px !important; -fx-font-weight: bold !important;";
            case "SettingPageController-moved-style-009": return "-fx-text-fill: #F05A28 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "SettingPageController-moved-style-010": return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-text-fill: #475569 !important; -fx-line-spacing: 3px !important;";
            case "SettingPageController-moved-style-011": return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-text-fill: #475569 !important; -fx-line-spacing: 3px !important;";
            case "SettingPageController-moved-style-012": return "-fx-font-family: 'Cairo' !important;";
            case "SettingPageController-moved-style-013": return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-text-fill: #475569 !important; -fx-line-spacing: 3px !important;";
            case "SettingPageController-moved-style-014": return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-text-fill: #475569 !important; -fx-line-spacing: 3px !important;";
            case "SettingPageController-moved-style-015": return "-fx-font-family: 'Cairo' !important;";
            default: return "";
        }
    }

}
