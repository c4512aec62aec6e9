/*
 * Fills grade and class filter menus from the safs and fasels tables, then lists the students of
 * the chosen grade, class and date, reloading the table whenever a filter changes. Saving
 * attendance or a violation takes the selected rows and the picked date and writes them in one
 * transaction on a fresh SQLite connection inside the dashboard's runWithLoader. It then adds one
 * notification per written record and reloads the table. Each attendance and behaviour record
 * carries a term and period worked out from the first school's term rows. Messages reach the
 * dashboard through Platform.runLater, and the dashboard is either the injected controller or the
 * active instance.
 */
package controllers;

import helpers.NotificationService;
import helpers.PdfExportUtil.RegistrationPagePdf;
import helpers.Student;
import helpers.WordExportUtil.RegistrationPageWord;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import main.HasMainController;
import main.SqliteConnection;

/**
 * Daily registration: the students of a grade and class with their status on a date, recording
 * absence, lateness, early exit and behaviour violations, and exporting the shown table.
 */
public class RegistrationPageController implements Initializable, HasMainController {

    /**
     * First entry of both filter menus, meaning no filter; currentSafText and currentFaselText
     * also return it when a menu has no value.
     */
    private static final String ALL = "الكل";
    /**
     * Stored in period_name by termAndPeriod for days in the first half of a term; SECOND_PERIOD
     * covers the rest of the term.
     */
    private static final String FIRST_PERIOD = "الفترة الأولى";
    private static final String SECOND_PERIOD = "الفترة الثانية";

    @FXML
    private ComboBox<String> safMenu;
    @FXML
    private ComboBox<String> faselMenu;
    @FXML
    private DatePicker registrationDatePicker;
    @FXML
    private TableView<Student> studentTable;
    @FXML
    private ComboBox<String> attendanceStatusMenu;
    @FXML
    private TextField violationTypeField;
    @FXML
    private ComboBox<String> violationDegreeMenu;
    @FXML
    private TextField deductedPointsField;

    /**
     * Set through setMainController; while it is null, getDashboard falls back to the dashboard's
     * active instance.
     */
    private MainDashboardController mainController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are built before any load, because loadStudents fills the items that the column
        // factories read.
        setupStudentTable();
        attendanceStatusMenu.getItems().setAll("غياب بعذر", "غياب بدون عذر", "متأخر", "خروج مبكر");
        violationDegreeMenu.getItems().setAll("1", "2", "3", "4", "5");
        // The picker starts on today's date, so the first load shows today's statuses.
        registrationDatePicker.setValue(LocalDate.now());
        // Leaves both menus on ALL, so the first load lists every student_details row.
        populateSafMenu();
        // Wired after the first fill, so setting the menus above does not reload the table for
        // each change.
        safMenu.setOnAction(event -> {
            // The class list is rebuilt for the new grade and set back to ALL before the reload
            // reads it, so a class number from the previous grade is not used as a filter.
            populateFaselMenu(currentSafText());
            loadStudents();
        });
        faselMenu.setOnAction(event -> loadStudents());
        registrationDatePicker.setOnAction(event -> loadStudents());
        loadStudents();
    }

    @Override
    public void setMainController(MainDashboardController mainController) {
        this.mainController = mainController;
    }

    private void setupStudentTable() {
        // Multiple selection lets one save write the same status or violation for several students
        // at once.
        studentTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The number lives in the value factory, because the exports read cell values, not cells.
        TableColumn<Student, String> numberCol = new TableColumn<>("الرقم");
        // The number is the item's position in the table's items plus one, e.g. the third student
        // listed shows 3.
        numberCol.setCellValueFactory(cellData -> new SimpleStringProperty(String.valueOf(studentTable.getItems().indexOf(cellData.getValue()) + 1)));
        numberCol.setPrefWidth(55);
        studentTable.getColumns().add(numberCol);

        // Each property name is looked up on Student by PropertyValueFactory; a name with no
        // matching getter leaves that column's cells empty.
        addColumn("اسم الطالب", "name", 220);
        addColumn("رقم الهوية", "student_id", 110);
        addColumn("الصف", "alsaf", 120);
        addColumn("الفصل", "alfasel", 60);
        addColumn("حالة اليوم", "dailyStatus", 110);
        addColumn("الغياب", "absenceCount", 70);
        addColumn("المخالفات", "behaviorCount", 70);
        addColumn("الحسم", "deductedPoints", 70);
    }

    private void addColumn(String title, String property, double width) {
        // Typed as Object so one helper serves both the String and the int properties.
        TableColumn<Student, Object> column = new TableColumn<>(title);
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setPrefWidth(width);
        studentTable.getColumns().add(column);
    }

    private void populateSafMenu() {
        List<String> items = new ArrayList<>();
        items.add(ALL);
        // When the connection or the query fails, the menu still holds ALL alone.
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
            } else {
                // Grades come in saf_order, with ties broken by saf_id.
                String sql = "SELECT saf_name FROM safs ORDER BY saf_order ASC, saf_id ASC";
                try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A null grade name becomes an empty string; other names are trimmed.
                        items.add(safe(rs.getString("saf_name")));
                    }
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        safMenu.getItems().setAll(items);
        safMenu.setValue(ALL);
        // No grade is chosen yet, so the class menu is reset to ALL alone.
        populateFaselMenu(ALL);
    }

    private void populateFaselMenu(String safName) {
        List<String> items = new ArrayList<>();
        items.add(ALL);
        // With ALL no query runs, so the class menu offers only ALL until a grade is picked.
        if (!ALL.equals(safName)) {
            String sql = "SELECT f.fasel_num FROM fasels f JOIN safs s ON s.saf_id = f.saf_id WHERE s.saf_name = ? ORDER BY f.fasel_num ASC";
            try (Connection conn = SqliteConnection.connect()) {
                if (conn != null) {
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.setString(1, safName);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                // Class numbers are kept as text; loadStudents turns them back
                                // into ints with Integer.parseInt.
                                items.add(String.valueOf(rs.getInt("fasel_num")));
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        }
        // setAll replaces the previous grade's classes rather than adding to them.
        faselMenu.getItems().setAll(items);
        faselMenu.setValue(ALL);
    }

    /**
     * One row per student_details row of the chosen grade and class, with the status recorded on
     * the chosen date and the student's absence, violation and deduction totals.
     */
    private void loadStudents() {
        List<Student> students = new ArrayList<>();
        // Correlated subqueries give each row its latest status on the date (the highest
        // attendance_id of that day) and its totals over all dates. WHERE 1=1 lets each filter be
        // appended with AND.
        StringBuilder sql = new StringBuilder(
                "SELECT sd.id, sd.status, st.student_code, st.student_name, COALESCE(s.saf_name, '') AS saf_name, "
                        + "COALESCE(f.fasel_num, 0) AS fasel_num, sd.general_path, sd.phone, "
                        + "(SELECT ar.status FROM attendance_records ar WHERE ar.student_detail_id = sd.id AND ar.attendance_date = ? "
                        + "ORDER BY ar.attendance_id DESC LIMIT 1) AS daily_status, "
                        + "(SELECT COUNT(*) FROM attendance_records ar WHERE ar.student_detail_id = sd.id "
                        + "AND ar.status IN ('غياب بعذر', 'غياب بدون عذر')) AS absence_count, "
                        + "(SELECT COUNT(*) FROM behavior_records br WHERE br.student_detail_id = sd.id) AS behavior_count, "
                        + "(SELECT COALESCE(SUM(br.deducted_points), 0) FROM behavior_records br WHERE br.student_detail_id = sd.id) AS deducted_points "
                        + "FROM student_details sd "
                        + "JOIN students st ON st.student_id = sd.student_id "
                        + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                        + "WHERE 1=1");
        List<Object> params = new ArrayList<>();
        // The date must be the first parameter, because its placeholder sits in the daily_status
        // subquery, before any placeholder appended to the WHERE clause.
        params.add(currentDateText());
        // Filters are appended only for a chosen grade or class; with both on ALL, every
        // student_details row is listed.
        if (!ALL.equals(currentSafText())) {
            sql.append(" AND s.saf_name = ?");
            params.add(currentSafText());
        }
        if (!ALL.equals(currentFaselText())) {
            sql.append(" AND f.fasel_num = ?");
            // Binds an int to match fasel_num; the menu holds only ALL or numbers read from
            // fasels, so the parse sees digits.
            params.add(Integer.parseInt(currentFaselText()));
        }
        // COALESCE with 999 puts students with no grade or class after the others; within a class,
        // rows sort by name.
        sql.append(" ORDER BY COALESCE(s.saf_order, 999), COALESCE(f.fasel_num, 999), st.student_name");

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
                return;
            }
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    // Parameters are bound in the order they were added, which matches the order
                    // of the placeholders.
                    ps.setObject(i + 1, params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The ninth and tenth constructor arguments are null and 0; the absence
                        // count and deducted points are set afterwards from their own columns.
                        Student student = new Student(
                                rs.getInt("id"),
                                rs.getString("status"),
                                rs.getString("student_code"),
                                rs.getString("student_name"),
                                rs.getString("saf_name"),
                                rs.getInt("fasel_num"),
                                rs.getString("general_path"),
                                rs.getString("phone"),
                                null,
                                0,
                                safe(rs.getString("daily_status")),
                                rs.getInt("behavior_count"));
                        student.setAbsenceCount(rs.getInt("absence_count"));
                        student.setDeductedPoints(rs.getInt("deducted_points"));
                        students.add(student);
                    }
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
            showWarningMessage("رسالة خطأ:", "حدث خطأ أثناء تحميل البيانات.");
        }
        // Runs even after an error, leaving the table with whatever rows were read before the
        // failure.
        studentTable.getItems().setAll(students);
    }

    /**
     * Keeps one record per student and date: an earlier record of that day is replaced.
     */
    @FXML
    private void saveAttendance(ActionEvent event) {
        // Copied so the task works on a fixed list even if the selection changes while it runs.
        List<Student> selected = new ArrayList<>(studentTable.getSelectionModel().getSelectedItems());
        String status = attendanceStatusMenu.getValue();
        if (selected.isEmpty()) {
            showWarningMessage("رسالة تنبيه:", "اختر الطالب/ة الذي تريد الرصد له !");
            return;
        }
        if (status == null || registrationDatePicker.getValue() == null) {
            showWarningMessage("رسالة تنبيه:", "أدخلت قيمة غير صحيحة  في أحد الحقول !");
            return;
        }
        LocalDate day = registrationDatePicker.getValue();
        String date = day.toString();
        // Lateness is notified under NotificationService.TYPE_LATE; any other status is passed as
        // its own text as the notification type.
        String notificationType = "متأخر".equals(status) ? NotificationService.TYPE_LATE : status;

        getDashboard().runWithLoader(() -> {
            List<Integer> recordIds = new ArrayList<>();
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) {
                    showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
                    return;
                }
                // Looked up before auto-commit is switched off; it gives a null term and period
                // when no term holds the day.
                Object[] term = termAndPeriod(conn, day);
                // All deletes and inserts for the selection commit together, so a failure on any
                // student undoes the changes for every student.
                conn.setAutoCommit(false);
                try (PreparedStatement delete = conn.prepareStatement(
                             "DELETE FROM attendance_records WHERE student_detail_id = ? AND attendance_date = ?");
                     PreparedStatement insert = conn.prepareStatement(
                             "INSERT INTO attendance_records (student_detail_id, attendance_date, status, term_order, period_name) VALUES (?, ?, ?, ?, ?)",
                             Statement.RETURN_GENERATED_KEYS)) {
                    for (Student student : selected) {
                        delete.setInt(1, student.getId());
                        delete.setString(2, date);
                        // Each student's delete runs just before their insert in the same
                        // transaction, so a failure on a later student also restores the records
                        // deleted earlier.
                        delete.executeUpdate();

                        insert.setInt(1, student.getId());
                        insert.setString(2, date);
                        insert.setString(3, status);
                        setTerm(insert, 4, term);
                        insert.executeUpdate();
                        // recordIds stays aligned by index with selected, which the notification
                        // loop below relies on; an entry is null when the driver returns no key.
                        recordIds.add(generatedId(insert));
                    }
                    conn.commit();
                } catch (SQLException ex) {
                    // Rolls back, then rethrows so the outer catch shows the error and returns
                    // before any notification is added.
                    conn.rollback();
                    throw ex;
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                showWarningMessage("رسالة خطأ:", "حدث خطأ أثناء حفظ البيانات.");
                return;
            }
            // Added once the records are committed, since the service writes on its own connection.
            for (int i = 0; i < selected.size(); i++) {
                addNotification(selected.get(i), notificationType, "attendance_records", recordIds.get(i), date);
            }
            // Reached only after a successful commit and after every notification has been added.
            afterWrite();
        });
    }

    /**
     * Deletes the selected students' record of the chosen date.
     */
    @FXML
    private void removeAttendance(ActionEvent event) {
        List<Student> selected = new ArrayList<>(studentTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showWarningMessage("رسالة تنبيه:", "اختر الطالب/ة الذي تريد حذف رصده !");
            return;
        }
        // The message shows the same date text that the deletes use.
        if (!getDashboard().showConfirmMessage("رسالة تأكيد:", "هل تريد حذف رصد الطلاب المحددين بتاريخ " + currentDateText() + " ؟")) {
            return;
        }
        String date = currentDateText();
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
                return;
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM attendance_records WHERE student_detail_id = ? AND attendance_date = ?")) {
                // Runs under the connection's default auto-commit, so each delete stands on its
                // own; a student with no record on that date is left unchanged.
                for (Student student : selected) {
                    ps.setInt(1, student.getId());
                    ps.setString(2, date);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            showWarningMessage("رسالة خطأ:", "حدث خطأ أثناء حفظ البيانات.");
            return;
        }
        // The reload clears the shown daily status of the affected students.
        loadStudents();
        showInfoMessage("رسالة تأكيد:", "تم حفظ البيانات بنجاح.");
    }

    /**
     * repeat_count is the number of earlier records of the same violation type for the student,
     * plus one.
     */
    @FXML
    private void addViolation(ActionEvent event) {
        List<Student> selected = new ArrayList<>(studentTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showWarningMessage("رسالة تنبيه:", "اختر الطالب/ة الذي تريد الرصد له !");
            return;
        }
        String violationType = safe(violationTypeField.getText());
        String degreeText = violationDegreeMenu.getValue();
        String pointsText = safe(deductedPointsField.getText());
        int points;
        try {
            // An empty field means 0 points; text that is not a number becomes -1, so the check
            // below rejects it together with negatives such as -2.
            points = pointsText.isEmpty() ? 0 : Integer.parseInt(pointsText);
        } catch (NumberFormatException ex) {
            points = -1;
        }
        if (violationType.isEmpty() || degreeText == null || points < 0 || registrationDatePicker.getValue() == null) {
            showWarningMessage("رسالة تنبيه:", "أدخلت قيمة غير صحيحة  في أحد الحقول !");
            return;
        }
        // The degree menu holds only the texts 1 to 5, so the parse yields 1 to 5.
        int degree = Integer.parseInt(degreeText);
        // Copied into an effectively final local so the lambda can capture it, because points is
        // assigned in two places.
        int deductedPoints = points;
        LocalDate day = registrationDatePicker.getValue();
        String date = day.toString();

        getDashboard().runWithLoader(() -> {
            List<Integer> recordIds = new ArrayList<>();
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) {
                    showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
                    return;
                }
                Object[] term = termAndPeriod(conn, day);
                conn.setAutoCommit(false);
                try (PreparedStatement count = conn.prepareStatement(
                             "SELECT COUNT(*) FROM behavior_records WHERE student_detail_id = ? AND violation_type = ?");
                     PreparedStatement insert = conn.prepareStatement(
                             "INSERT INTO behavior_records (student_detail_id, violation_date, violation_type, violation_degree, "
                                     + "repeat_count, deducted_points, term_order, period_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                             Statement.RETURN_GENERATED_KEYS)) {
                    for (Student student : selected) {
                        count.setInt(1, student.getId());
                        count.setString(2, violationType);
                        int earlier;
                        try (ResultSet rs = count.executeQuery()) {
                            // Counted inside the transaction, before this student's insert and
                            // across every date, on an exact match of the trimmed type text; e.g.
                            // two earlier records give repeat_count 3.
                            earlier = rs.next() ? rs.getInt(1) : 0;
                        }
                        insert.setInt(1, student.getId());
                        insert.setString(2, date);
                        insert.setString(3, violationType);
                        insert.setInt(4, degree);
                        insert.setInt(5, earlier + 1);
                        insert.setInt(6, deductedPoints);
                        setTerm(insert, 7, term);
                        insert.executeUpdate();
                        recordIds.add(generatedId(insert));
                    }
                    conn.commit();
                } catch (SQLException ex) {
                    conn.rollback();
                    throw ex;
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                showWarningMessage("رسالة خطأ:", "حدث خطأ أثناء حفظ البيانات.");
                return;
            }
            for (int i = 0; i < selected.size(); i++) {
                // Each new behaviour record gets one TYPE_BEHAVIOR notification linked to its
                // generated id.
                addNotification(selected.get(i), NotificationService.TYPE_BEHAVIOR, "behavior_records", recordIds.get(i), date);
            }
            afterWrite();
        });
    }

    private void addNotification(Student student, String type, String sourceTable, Integer sourceId, String date) {
        // The record's table and id are passed as the source so the notification can lead back to
        // it; the message joins the type and the trimmed student name.
        NotificationService.addNotification(student.getId(), null, type, type,
                "تم تسجيل " + type + " للطالب: " + safe(student.getName()), sourceTable, sourceId, date);
    }

    private void afterWrite() {
        // The notification refresh and the reload are posted to the FX thread; the reload then
        // shows the new status and totals.
        Platform.runLater(() -> {
            getDashboard().refreshNotificationsAfterDataChange();
            loadStudents();
        });
        showInfoMessage("رسالة تأكيد:", "تم حفظ البيانات بنجاح.");
    }

    /**
     * The term of the lowest-numbered school whose days (start_date plus weeks_count weeks) hold
     * the date, and the period: the first half of the term's days is the first period. Both are
     * null when no term holds the date.
     */
    private Object[] termAndPeriod(Connection conn, LocalDate date) throws SQLException {
        // Only the first school by school_id is used, and only terms 1 and 2, in that order, so
        // term 1 wins if both hold the date.
        String sql = "SELECT term_order, weeks_count, start_date FROM school_terms "
                + "WHERE school_id = (SELECT school_id FROM schools ORDER BY school_id LIMIT 1) "
                + "AND term_order IN (1,2) ORDER BY term_order";
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                LocalDate start;
                try {
                    // A missing or unparsable start_date skips that term instead of failing the
                    // save.
                    start = LocalDate.parse(safe(rs.getString("start_date")));
                } catch (Exception ex) {
                    continue;
                }
                // A weeks_count below 1 counts as one week; e.g. 18 weeks gives 126 days.
                long termDays = Math.max(1, rs.getInt("weeks_count")) * 7L;
                long day = ChronoUnit.DAYS.between(start, date);
                if (day >= 0 && day < termDays) {
                    // With 126 days, day offsets 0 to 62 fall in the first period and 63 to 125 in
                    // the second; an offset of 126 or a negative one lies outside the term.
                    return new Object[]{rs.getInt("term_order"), day < termDays / 2 ? FIRST_PERIOD : SECOND_PERIOD};
                }
            }
        }
        return new Object[]{null, null};
    }

    private void setTerm(PreparedStatement ps, int index, Object[] term) throws SQLException {
        // Writes term_order at index and period_name at index+1, both as NULL when no term
        // matched.
        if (term[0] == null) {
            ps.setNull(index, Types.INTEGER);
            ps.setNull(index + 1, Types.VARCHAR);
        } else {
            ps.setInt(index, (Integer) term[0]);
            ps.setString(index + 1, (String) term[1]);
        }
    }

    private Integer generatedId(PreparedStatement ps) throws SQLException {
        try (ResultSet keys = ps.getGeneratedKeys()) {
            // Returns null when no key row comes back.
            return keys.next() ? keys.getInt(1) : null;
        }
    }

    @FXML
    private void exportPdf(ActionEvent event) {
        // Both exports get the school name and stage, the current filter texts and the date, and
        // they read the rows from the table itself.
        String[] school = loadSchool();
        RegistrationPagePdf.exportRegistrationPageToDesktop(studentTable, school[0], school[1], currentSafText(),
                currentFaselText(), currentDateText(), this::showInfoMessage, this::showWarningMessage);
    }

    @FXML
    private void exportWord(ActionEvent event) {
        String[] school = loadSchool();
        RegistrationPageWord.exportRegistrationPageToDesktop(studentTable, school[0], school[1], currentSafText(),
                currentFaselText(), currentDateText(), this::showInfoMessage, this::showWarningMessage);
    }

    /**
     * School name and stage (school_type) of the lowest-numbered school; empty when none.
     */
    private String[] loadSchool() {
        // Stays two empty strings when there is no connection, no school row or a query error.
        String[] school = {"", ""};
        try (Connection conn = SqliteConnection.connect()) {
            if (conn != null) {
                String sql = "SELECT school_name, school_type FROM schools ORDER BY school_id LIMIT 1";
                try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        school[0] = safe(rs.getString("school_name"));
                        school[1] = safe(rs.getString("school_type"));
                    }
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return school;
    }

    /**
     * Opens the selected student's file in the dashboard's one-button dialog, as the dashboard
     * does from a notification.
     */
    @FXML
    private void openStudentFile(ActionEvent event) {
        // When several rows are selected, this is the selection model's single selected item.
        Student student = studentTable.getSelectionModel().getSelectedItem();
        if (student == null) {
            showWarningMessage("رسالة تنبيه:", "اختر الطالب/ة لعرض البيانات الخاصة به !");
            return;
        }
        getDashboard().openStudentFile(student.getId(), "تعذر فتح ملف الطالب.");
    }

    private String currentSafText() {
        // A null value reads as ALL, so no grade filter then applies.
        return safMenu.getValue() == null ? ALL : safMenu.getValue();
    }

    private String currentFaselText() {
        return faselMenu.getValue() == null ? ALL : faselMenu.getValue();
    }

    private String currentDateText() {
        LocalDate date = registrationDatePicker.getValue();
        // Returns an empty string when no date is picked.
        return date == null ? "" : date.toString();
    }

    private String safe(String value) {
        // Turns null into an empty string and trims any other text.
        return value == null ? "" : value.trim();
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

    private void showInfoMessage(String title, String message) {
        // Posted with Platform.runLater so it can be called both from inside a runWithLoader task
        // and from handlers.
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }
}
