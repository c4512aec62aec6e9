/*
 * Shows one student's record, found by student_details id, in seven tables with counts, and
 * exports either the whole record or a letter tied to one absence or violation.
 * loadStudentFileByDetailId must run first: it opens the connection kept in conn, fills the labels
 * and calls loadRecords, which rebuilds the export data, the tables and the row-to-record id map.
 * closeConnection releases that connection. Selecting a row in the excused, unexcused or behaviour
 * table makes that table the letter source. exportLetter reads that selection, records the action
 * and letter on its own connection inside runWithLoader, writes the file and then reloads the
 * tables. Files go to the Desktop, or else the home folder, under a name that never overwrites an
 * existing file.
 */
package controllers;

import helpers.PdfExportUtil.ClassTransferPdf;
import helpers.PdfExportUtil.GuidanceReferralPdf;
import helpers.PdfExportUtil.ParentDeductionPdf;
import helpers.PdfExportUtil.ParentInvitationPdf;
import helpers.PdfExportUtil.ParentNoticePdf;
import helpers.PdfExportUtil.ProhibitedItemsPdf;
import helpers.PdfExportUtil.StudentFilePdf;
import helpers.PdfExportUtil.StudentFilePdf.StudentFileRow;
import helpers.PdfExportUtil.StudentPledgePdf;
import helpers.PdfExportUtil.StudentReferralPdf;
import helpers.WordExportUtil.BehaviorReferralWord;
import helpers.WordExportUtil.ClassTransferWord;
import helpers.WordExportUtil.GuidanceReferralWord;
import helpers.WordExportUtil.GuidanceReportWord;
import helpers.WordExportUtil.ParentDeductionWord;
import helpers.WordExportUtil.ParentInvitationWord;
import helpers.WordExportUtil.ParentNoticeWord;
import helpers.WordExportUtil.ProhibitedItemsWord;
import helpers.WordExportUtil.StudentFileWord;
import helpers.WordExportUtil.StudentPledgeWord;
import helpers.WordExportUtil.StudentReferralWord;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import main.HasMainController;
import main.SqliteConnection;

public class StudentFilePageController implements Initializable, HasMainController {

    @FXML
    private Label studentNameLabel;
    @FXML
    private Label studentSafLabel;
    @FXML
    private Label studentFaselLabel;
    /**
     * Each label shows the row count of its table, set by show.
     */
    @FXML
    private Label excusedCountLabel, unexcusedCountLabel, lateCountLabel, earlyExitCountLabel,
            attendanceActionCountLabel, behaviorCountLabel, behaviorActionCountLabel;
    /**
     * Columns are filled by position from StudentFileRow.values in initialize.
     */
    @FXML
    private TableView<StudentFileRow> excusedAbsenceTable, unexcusedAbsenceTable, lateTable, earlyExitTable,
            attendanceActionTable, behaviorTable, behaviorActionTable;
    @FXML
    private ComboBox<String> letterTypeMenu;
    @FXML
    private Button letterPdfButton;

    private static final String INVITATION = "دعوة ولي الأمر";
    private static final String NOTICE = "إشعار ولي الأمر";
    private static final String PLEDGE = "تعهد الطالب/ة";
    private static final String PROHIBITED = "مصادرة المواد الممنوعة";
    private static final String TRANSFER = "نقل الطالب/ة إلى فصل آخر";
    private static final String DEDUCTION = "إشعار بحسم درجات";
    private static final String BEHAVIOR_COUNSELOR = "إحالة مخالفة إلى الموجه الطلابي";
    private static final String BEHAVIOR_COMMITTEE = "إحالة مخالفة إلى لجنة التوجيه والإرشاد";
    private static final String EDUCATION_DEPARTMENT = "خطاب إلى إدارة التعليم";
    private static final String ABSENCE_COUNSELOR = "إحالة غياب إلى الموجه الطلابي";
    private static final String ABSENCE_COMMITTEE = "إحالة غياب إلى لجنة التوجيه والإرشاد";
    /** Letters with no PDF twin. */
    private static final List<String> WORD_ONLY = List.of(BEHAVIOR_COUNSELOR, BEHAVIOR_COMMITTEE, EDUCATION_DEPARTMENT);

    private MainDashboardController mainController;
    /**
     * Opened by loadStudentFileByDetailId and used by every loadRecords, including the reload
     * after a letter; exportLetter writes on a separate connection.
     */
    private Connection conn;
    /**
     * Bound as the only parameter of every eachRow query; it is set only once the student is
     * found.
     */
    private int studentDetailId;
    /**
     * Passed only to the education department letter.
     */
    private String studentCode = "";
    /**
     * Replaced by each loadRecords; its lists back the tables, and exportStudentFile writes it as
     * it stands.
     */
    private StudentFilePdf.StudentFileExportData data;
    /** attendance_id or behavior_records.id of each absence and violation row. */
    private final Map<StudentFileRow, Integer> recordIds = new HashMap<>();
    /** The absence or violation table where a row was selected last: the letter's record. */
    private TableView<StudentFileRow> letterSourceTable;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void initialize(URL url, ResourceBundle rb) {
        // index is captured per iteration so column i shows values.get(i); the FXML column order
        // must match the order of values in StudentFileRow.
        for (TableView<StudentFileRow> table : List.of(excusedAbsenceTable, unexcusedAbsenceTable, lateTable,
                earlyExitTable, attendanceActionTable, behaviorTable, behaviorActionTable)) {
            for (int i = 0; i < table.getColumns().size(); i++) {
                int index = i;
                ((TableColumn) table.getColumns().get(i)).setCellValueFactory(cell -> new SimpleStringProperty(
                        ((TableColumn.CellDataFeatures<StudentFileRow, String>) cell).getValue().values.get(index)));
            }
        }
        // Only these three tables can supply a letter's record.
        List<TableView<StudentFileRow>> letterTables = List.of(excusedAbsenceTable, unexcusedAbsenceTable, behaviorTable);
        for (TableView<StudentFileRow> table : letterTables) {
            table.getSelectionModel().selectedItemProperty().addListener((obs, old, row) -> {
                if (row != null) {
                    letterSourceTable = table;
                    // Clearing the other tables keeps a single source row; the listeners this
                    // fires on those tables receive null and do nothing.
                    letterTables.stream().filter(other -> other != table).forEach(other -> other.getSelectionModel().clearSelection());
                }
            });
        }
        letterTypeMenu.getItems().setAll(INVITATION, NOTICE, PLEDGE, PROHIBITED, TRANSFER, DEDUCTION,
                BEHAVIOR_COUNSELOR, BEHAVIOR_COMMITTEE, EDUCATION_DEPARTMENT, ABSENCE_COUNSELOR, ABSENCE_COMMITTEE);
        // The PDF button is disabled for WORD_ONLY letters and enabled again for any other choice.
        letterTypeMenu.valueProperty().addListener((obs, old, letter) -> letterPdfButton.setDisable(WORD_ONLY.contains(letter)));
    }

    @Override
    public void setMainController(MainDashboardController mainController) {
        this.mainController = mainController;
    }

    /**
     * Shows its own warning and returns false when the student cannot be loaded. The connection
     * stays open until closeConnection().
     */
    public boolean loadStudentFileByDetailId(int studentDetailId) {
        try {
            // Stays in the field after this method returns, for later reloads and for
            // closeConnection.
            conn = SqliteConnection.connect();
            if (conn == null) {
                getDashboard().showWarningMessage("رسالة تنبيه:", "تعذر اعداد اتصال بالقاعدة.");
                return false;
            }
            // The code and class number fall back to empty text, so studentCode and the class
            // label do not receive null for a missing value.
            String sql = "SELECT s.student_name, COALESCE(s.student_code, '') AS student_code, COALESCE(sf.saf_name, '') AS saf_name, COALESCE(f.fasel_num, '') AS fasel_num "
                    + "FROM student_details sd JOIN students s ON s.student_id = sd.student_id "
                    + "LEFT JOIN safs sf ON sf.saf_id = sd.saf_id LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                    + "WHERE sd.id = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, studentDetailId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        getDashboard().showWarningMessage("رسالة تنبيه:", "الطالب غير موجود.");
                        return false;
                    }
                    studentNameLabel.setText(rs.getString("student_name"));
                    studentSafLabel.setText(rs.getString("saf_name"));
                    studentFaselLabel.setText(rs.getString("fasel_num"));
                    studentCode = rs.getString("student_code");
                }
            }
            // Set only after the lookup succeeds, because eachRow binds it.
            this.studentDetailId = studentDetailId;
            loadRecords();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            getDashboard().showWarningMessage("رسالة خطأ:", "تعذر تحميل ملف الطالب.");
            return false;
        }
    }

    /**
     * Reads the seven lists of the student file, each by date; dates show as day name and Hijri
     * date.
     */
    private void loadRecords() throws Exception {
        // A new object each load, so an export already holding the previous one keeps it
        // unchanged.
        data = new StudentFilePdf.StudentFileExportData();
        data.studentName = studentNameLabel.getText();
        data.studentSaf = studentSafLabel.getText();
        data.studentFasel = studentFaselLabel.getText();
        // Cleared before refilling so that rows from an earlier load keep no ids.
        recordIds.clear();
        try (PreparedStatement ps = conn.prepareStatement("SELECT school_name FROM schools ORDER BY school_id LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                data.schoolName = rs.getString("school_name");
            }
        }
        eachRow("SELECT attendance_id, status, attendance_date FROM attendance_records "
                + "WHERE student_detail_id = ? ORDER BY attendance_date, attendance_id", rs -> {
            String status = rs.getString("status");
            // attendance_date must be in ISO yyyy-MM-dd form; any other form throws and aborts the
            // whole load.
            LocalDate date = LocalDate.parse(rs.getString("attendance_date"));
            // Absence rows hold status, day name and Hijri date, in that order; exportLetter reads
            // positions 1 and 2 as a date line.
            StudentFileRow row = new StudentFileRow(status, dayName(date), hijri(date));
            recordIds.put(row, rs.getInt("attendance_id"));
            if ("غياب بعذر".equals(status)) {
                data.excusedAbsenceRows.add(row);
            } else if ("غياب بدون عذر".equals(status)) {
                data.unexcusedAbsenceRows.add(row);
            } else if (List.of("متأخر", "متاخر", "تأخر", "تاخر").contains(status)) {
                data.lateRows.add(row);
            } else if ("خروج مبكر".equals(status)) {
                data.earlyExitRows.add(row);
            }
        });
        eachRow("SELECT attendance_type, duration, action_text, action_date FROM attendance_record_actions "
                + "WHERE student_detail_id = ? ORDER BY action_date, id", rs -> {
            LocalDate date = LocalDate.parse(rs.getString("action_date"));
            data.attendanceActionRows.add(new StudentFileRow(rs.getString("attendance_type"), rs.getString("duration"),
                    rs.getString("action_text"), dayName(date), hijri(date)));
        });
        eachRow("SELECT id, violation_degree, violation_type, repeat_count, violation_date FROM behavior_records "
                + "WHERE student_detail_id = ? ORDER BY violation_date, id", rs -> {
            LocalDate date = LocalDate.parse(rs.getString("violation_date"));
            // Behaviour rows hold degree and type joined, repeat count, day name and Hijri date.
            StudentFileRow row = new StudentFileRow(rs.getString("violation_degree") + " - " + rs.getString("violation_type"),
                    rs.getString("repeat_count"), dayName(date), hijri(date));
            recordIds.put(row, rs.getInt("id"));
            data.behaviorRows.add(row);
        });
        // Each action is joined to its violation so it shows that violation's degree, type and
        // repeat count.
        eachRow("SELECT b.violation_degree, b.violation_type, b.repeat_count, a.action_text, a.action_date "
                + "FROM behavior_record_actions a JOIN behavior_records b ON b.id = a.behavior_record_id "
                + "WHERE a.student_detail_id = ? ORDER BY a.action_date, a.id", rs -> {
            LocalDate date = LocalDate.parse(rs.getString("action_date"));
            data.behaviorActionRows.add(new StudentFileRow(rs.getString("violation_degree") + " - " + rs.getString("violation_type"),
                    rs.getString("repeat_count"), rs.getString("action_text"), dayName(date), hijri(date)));
        });
        // Each table and its count label get the same list, so the count always equals the shown
        // rows.
        show(excusedAbsenceTable, excusedCountLabel, data.excusedAbsenceRows);
        show(unexcusedAbsenceTable, unexcusedCountLabel, data.unexcusedAbsenceRows);
        show(lateTable, lateCountLabel, data.lateRows);
        show(earlyExitTable, earlyExitCountLabel, data.earlyExitRows);
        show(attendanceActionTable, attendanceActionCountLabel, data.attendanceActionRows);
        show(behaviorTable, behaviorCountLabel, data.behaviorRows);
        show(behaviorActionTable, behaviorActionCountLabel, data.behaviorActionRows);
    }

    private interface RowReader {
        /**
         * Declares Exception so that SQL and date-parsing errors thrown in the lambdas reach
         * loadRecords' caller.
         */
        void read(ResultSet rs) throws Exception;
    }

    /** Runs a query whose one parameter is this student's student_detail_id. */
    private void eachRow(String sql, RowReader reader) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, studentDetailId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        }
    }

    private static void show(TableView<StudentFileRow> table, Label countLabel, List<StudentFileRow> rows) {
        table.getItems().setAll(rows);
        countLabel.setText(String.valueOf(rows.size()));
    }

    private static String hijri(LocalDate date) {
        // HijrahDate.from converts the ISO date; a date outside the Hijrah calendar's supported
        // range throws DateTimeException.
        return DateTimeFormatter.ofPattern("yyyy/M/d", new Locale("ar", "SA")).format(HijrahDate.from(date));
    }

    private static String dayName(LocalDate date) {
        // Full weekday name in Arabic.
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("ar"));
    }

    @FXML
    private void exportPdfButton_Handeller() {
        exportStudentFile(true);
    }

    @FXML
    private void exportWordButton_Handeller() {
        exportStudentFile(false);
    }

    private void exportStudentFile(boolean pdf) {
        // Captures the current data object; a reload during the export replaces the field, not
        // this object.
        StudentFilePdf.StudentFileExportData shown = data;
        // The file is named before the task runs, from the student's name with reserved file-name
        // characters replaced.
        File outFile = desktopExportFile(safeExportFileName("سجل الطالب الكامل - " + shown.studentName), pdf ? ".pdf" : ".docx");
        getDashboard().runWithLoader(() -> {
            try {
                if (pdf) {
                    StudentFilePdf.exportStudentFile(outFile, shown);
                } else {
                    StudentFileWord.exportStudentFile(outFile, shown);
                }
                // Messages are posted with runLater because they are raised from inside the task.
                Platform.runLater(() -> getDashboard().showInfoMessage("رسالة تأكيد:", "تم تصدير سجل الطالب على سطح المكتب بنجاح."));
            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.runLater(() -> getDashboard().showWarningMessage("رسالة تنبيه:", "تعذر تصدير سجل الطالب."));
            }
        });
    }

    @FXML
    private void letterPdfButton_Handeller() {
        exportLetter(true);
    }

    @FXML
    private void letterWordButton_Handeller() {
        exportLetter(false);
    }

    /**
     * Produces the chosen letter for the selected record. Absence referrals take a selected
     * absence (the type, and every absence of that type as the dates list and duration), the
     * invitation an absence or a violation, the other letters a violation. The letter is the
     * action taken: its action row and its letter_records row (the pledge: pledge_records) are
     * committed only once the file is written.
     */
    private void exportLetter(boolean pdf) {
        String letter = letterTypeMenu.getValue();
        if (letter == null) {
            getDashboard().showWarningMessage("رسالة تنبيه:", "يرجى اختيار نوع الخطاب.");
            return;
        }
        // Read once, so selection changes made after this point do not affect this export.
        TableView<StudentFileRow> source = letterSourceTable;
        StudentFileRow row = source == null ? null : source.getSelectionModel().getSelectedItem();
        // Any source other than behaviorTable is one of the two absence tables, since only three
        // tables set letterSourceTable.
        boolean absence = source != behaviorTable;
        boolean absenceLetter = letter.equals(ABSENCE_COUNSELOR) || letter.equals(ABSENCE_COMMITTEE);
        // The invitation accepts either kind of row, absence referrals need an absence row, and
        // every other letter needs a violation row; e.g. a deduction notice with an absence
        // selected is refused.
        if (row == null || (!INVITATION.equals(letter) && absence != absenceLetter)) {
            getDashboard().showWarningMessage("رسالة تنبيه:", absenceLetter ? "يرجى تحديد سجل غياب من جدول الغياب."
                    : INVITATION.equals(letter) ? "يرجى تحديد سجل غياب أو مخالفة." : "يرجى تحديد مخالفة من جدول المخالفات.");
            return;
        }
        // Every source row has an id, because recordIds is filled for all absence and behaviour
        // rows.
        int recordId = recordIds.get(row);
        // Kept so the row can be selected again after the reload.
        int selectedIndex = source.getSelectionModel().getSelectedIndex();
        String status = row.values.get(0);
        List<String> dateLines = new ArrayList<>();
        // Covers every row of the source table, i.e. all absences of the selected type. For
        // absence rows, positions 1 and 2 are the day name and Hijri date, and only absence
        // letters print these lines.
        for (StudentFileRow r : source.getItems()) {
            dateLines.add(r.values.get(1) + " - " + r.values.get(2));
        }
        int days = dateLines.size();
        // The count takes the plural word from 3 to 10 and the other word otherwise; e.g. 5 rows
        // take the first word, 1 or 12 rows the second.
        String duration = days + (days > 2 && days < 11 ? " أيام" : " يوم");
        String name = studentNameLabel.getText();
        String saf = studentSafLabel.getText();
        String fasel = studentFaselLabel.getText();
        String code = studentCode;
        int detailId = studentDetailId;
        // Student fields are copied into locals so the task does not read the controls.
        File out = desktopExportFile(safeExportFileName(letter + " - " + name), pdf ? ".pdf" : ".docx");

        getDashboard().runWithLoader(() -> {
            try (Connection c = SqliteConnection.connect()) {
                // Inserts stay uncommitted until the commit that follows the file write.
                c.setAutoCommit(false);
                String school = "", principal = "", vice = "", year = "";
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                        "SELECT school_name, principal_name, vice_principal_name, academic_year FROM schools ORDER BY school_id LIMIT 1")) {
                    if (rs.next()) {
                        school = rs.getString(1);
                        principal = rs.getString(2);
                        vice = rs.getString(3);
                        year = rs.getString(4);
                    }
                }
                LocalDate today = LocalDate.now();
                // Letters are dated today, as a Hijri date with its day name, not on the record's
                // date.
                String date = hijri(today);
                String day = dayName(today);
                String degreeViolation = "", repeat = "", points = "";
                StringBuilder procedures = new StringBuilder();
                // Absence letters are recorded in attendance_record_actions keyed by
                // attendance_id; violation letters in behavior_record_actions keyed by
                // behavior_record_id.
                String actionTable = absence ? "attendance_record_actions" : "behavior_record_actions";
                int actionId = 0;
                // The PDF and the Word file of one letter are one action: the twin adds no rows.
                try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + actionTable + " WHERE "
                        + (absence ? "attendance_id" : "behavior_record_id") + " = ? AND action_text = ? AND action_date = ?")) {
                    ps.setInt(1, recordId);
                    ps.setString(2, letter);
                    ps.setString(3, today.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            actionId = rs.getInt(1);
                        }
                    }
                }
                // actionId stays 0 when no match is found; the same letter exported on a later day
                // adds another action and letter row.
                if (actionId == 0) {
                    actionId = absence
                            ? insert(c, "INSERT INTO attendance_record_actions (student_detail_id, attendance_id, attendance_type, "
                                    + "duration, action_text, action_date) VALUES (?, ?, ?, ?, ?, ?)",
                                    detailId, recordId, status, duration, letter, today.toString())
                            : insert(c, "INSERT INTO behavior_record_actions (student_detail_id, behavior_record_id, action_text, "
                                    + "action_date) VALUES (?, ?, ?, ?)", detailId, recordId, letter, today.toString());
                    // The pledge gets a pledge_records row linked to the violation in place of a
                    // letter_records row.
                    if (PLEDGE.equals(letter)) {
                        insert(c, "INSERT INTO pledge_records (student_detail_id, behavior_record_id, pledge_date) VALUES (?, ?, ?)",
                                detailId, recordId, today.toString());
                    } else {
                        // source_table and source_id point letter_records to the action row
                        // inserted just above.
                        insert(c, "INSERT INTO letter_records (student_detail_id, letter_type, source_table, source_id) VALUES (?, ?, ?, ?)",
                                detailId, letter, actionTable, actionId);
                    }
                }
                // Absence letters leave degree, repeat count, points and procedures empty.
                if (!absence) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT violation_degree, violation_type, repeat_count, deducted_points FROM behavior_records WHERE id = ?")) {
                        ps.setInt(1, recordId);
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            degreeViolation = rs.getString(1) + " - " + rs.getString(2);
                            repeat = rs.getString(3);
                            points = rs.getString(4);
                        }
                    }
                    // The procedures printed: every action taken on this violation, this letter last.
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT action_text FROM behavior_record_actions WHERE behavior_record_id = ? ORDER BY id")) {
                        ps.setInt(1, recordId);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                // Actions are joined by newlines, with no leading newline.
                                procedures.append(procedures.length() == 0 ? "" : "\n").append(rs.getString(1));
                            }
                        }
                    }
                }
                String steps = procedures.toString();
                // Most cases pick the PDF or Word exporter by the pdf flag; the three WORD_ONLY
                // letters call a Word exporter whatever the flag, and initialize disables the PDF
                // button for them.
                switch (letter) {
                    case INVITATION -> {
                        if (pdf) {
                            ParentInvitationPdf.exportAttendanceParentInvitationPdf(out, school, name, saf, fasel, principal);
                        } else {
                            ParentInvitationWord.exportAttendanceParentInvitationWord(out, school, name, saf, fasel, principal);
                        }
                    }
                    case NOTICE -> {
                        if (pdf) {
                            ParentNoticePdf.exportAttendanceParentInvitationPdf(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        } else {
                            ParentNoticeWord.exportAttendanceParentInvitationWord(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        }
                    }
                    case PLEDGE -> {
                        if (pdf) {
                            StudentPledgePdf.exportAttendanceParentInvitationPdf(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        } else {
                            StudentPledgeWord.exportAttendanceParentInvitationWord(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        }
                    }
                    case PROHIBITED -> {
                        if (pdf) {
                            ProhibitedItemsPdf.exportAttendanceParentInvitationPdf(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        } else {
                            ProhibitedItemsWord.exportAttendanceParentInvitationWord(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        }
                    }
                    case TRANSFER -> {
                        if (pdf) {
                            ClassTransferPdf.exportAttendanceParentInvitationPdf(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        } else {
                            ClassTransferWord.exportAttendanceParentInvitationWord(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, principal);
                        }
                    }
                    case DEDUCTION -> {
                        if (pdf) {
                            ParentDeductionPdf.exportAttendanceParentInvitationPdf(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, vice, year, points, principal);
                        } else {
                            ParentDeductionWord.exportAttendanceParentInvitationWord(out, school, name, saf, fasel, date, day,
                                    degreeViolation, repeat, letter, steps, vice, year, points, principal);
                        }
                    }
                    case BEHAVIOR_COUNSELOR -> BehaviorReferralWord.exportBehaviorStudentCounselorReferralWord(out, school, name,
                            saf, fasel, degreeViolation, repeat, date, steps, vice);
                    case BEHAVIOR_COMMITTEE -> BehaviorReferralWord.exportBehaviorGuidanceCommitteeReferralWord(out, school, name,
                            saf, fasel, degreeViolation, repeat, date, steps, vice);
                    case EDUCATION_DEPARTMENT -> GuidanceReportWord.exportAttendanceParentInvitationWord(out, school, name, saf,
                            fasel, code, date, day, degreeViolation, repeat, letter, steps, vice, year, points, principal);
                    case ABSENCE_COUNSELOR -> {
                        if (pdf) {
                            StudentReferralPdf.exportAttendanceStudentCounselorReferralPdf(out, school, name, saf, fasel, status,
                                    duration, date, dateLines, vice);
                        } else {
                            StudentReferralWord.exportAttendanceStudentCounselorReferralWord(out, school, name, saf, fasel, status,
                                    duration, date, dateLines, vice);
                        }
                    }
                    // The default case is the absence committee referral, the only letter left
                    // after the cases above.
                    default -> {
                        if (pdf) {
                            GuidanceReferralPdf.exportAttendanceGuidanceCommitteeReferralPdf(out, school, name, saf, fasel, status,
                                    duration, date, dateLines, vice);
                        } else {
                            GuidanceReferralWord.exportAttendanceGuidanceCommitteeReferralWord(out, school, name, saf, fasel, status,
                                    duration, date, dateLines, vice);
                        }
                    }
                }
                // Reached only after the exporter returned; an exception skips the commit and goes
                // to the catch.
                c.commit();
                Platform.runLater(() -> {
                    try {
                        // Runs on the FX thread on the field connection conn and re-reads the new
                        // action rows.
                        loadRecords();
                        // The reload clears the selection; keep it for the twin document.
                        source.getSelectionModel().select(selectedIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    getDashboard().showInfoMessage("رسالة تأكيد:", "تم تصدير " + letter + " على سطح المكتب بنجاح.");
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.runLater(() -> getDashboard().showWarningMessage("رسالة تنبيه:", "تعذر تصدير " + letter + "."));
            }
        });
    }

    private static int insert(Connection c, String sql, Object... params) throws Exception {
        // Binds the parameters in order with setObject and returns the generated key, or 0 when
        // there is none.
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    /** As the other pages: never overwrites, falls back to the home folder without a Desktop. */
    private static File desktopExportFile(String baseName, String extension) {
        // Uses the Desktop folder under user.home, or user.home itself when there is no Desktop
        // folder.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (!desktop.exists() || !desktop.isDirectory()) {
            desktop = new File(System.getProperty("user.home"));
        }
        File file = new File(desktop, baseName + extension);
        int counter = 1;
        // e.g. when name.pdf exists, name (1).pdf is tried next, then name (2).pdf, and so on.
        while (file.exists()) {
            file = new File(desktop, baseName + " (" + counter + ")" + extension);
            counter++;
        }
        return file;
    }

    private static String safeExportFileName(String value) {
        // Reserved characters become dashes, whitespace runs become one space, and trailing dots
        // and spaces are dropped; e.g. "a/b: c. " becomes "a-b- c".
        String text = value.replaceAll("[\\\\/:*?\"<>|]", "-").replaceAll("\\s+", " ").trim();
        return text.replaceAll("[\\s.]+$", "");
    }

    public void closeConnection() {
        // Close errors are ignored and the field is cleared either way, so a second call does
        // nothing.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignored) {
        }
        conn = null;
    }

    private MainDashboardController getDashboard() {
        // The injected controller wins; otherwise the active instance is used, and
        // IllegalStateException is thrown if there is neither.
        if (mainController != null) {
            return mainController;
        }
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }
}
