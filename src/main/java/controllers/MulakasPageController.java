/*
 * Builds four PDF reports from one shared selection dialog. Each button handler calls
 * showAbsenceFilterDialog, which fills the term and saf lists from SQLite and reloads the fasel
 * list whenever the saf changes. It returns a WeeklyAbsenceFilter only when the user confirms with
 * all four choices made. The matching export method then picks a free file name on the desktop
 * and, inside the dashboard's runWithLoader, queries the school name and the students of that saf
 * and fasel, hands them to a PDF writer and reports the outcome. Messages go through the active
 * MainDashboardController and are posted with Platform.runLater, so they can be raised from inside
 * the loader callback.
 */
package controllers;

import helpers.PdfExportUtil.mulakas.MonthlyAbsencePdf;
import helpers.PdfExportUtil.mulakas.SubjectFollowLandscapePdf;
import helpers.PdfExportUtil.mulakas.SubjectFollowPortraitPdf;
import helpers.PdfExportUtil.mulakas.WeeklyAbsencePdf;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import main.SqliteConnection;

/**
 * Each dialog builds fresh combo boxes, so no selection is carried over from one button press to
 * the next.
 */
public class MulakasPageController implements Initializable {

    @FXML private StackPane stackPane;
    /**
     * Injected by FXML; any of these may be absent from a layout, which is why setup checks each
     * for null.
     */
    @FXML private Button monthlyAbsencePdfButton;
    @FXML private Button subjectFollowPortraitPdfButton;
    @FXML private Button subjectFollowLandscapePdfButton;
    @FXML private Button weeklyAbsencePdfButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setupReportCardButtons();
    }

    /**
     * Binds each present button to its handler; a button missing from the FXML stays null and is
     * skipped instead of causing a NullPointerException.
     */
    private void setupReportCardButtons() {
        if (weeklyAbsencePdfButton != null) {
            weeklyAbsencePdfButton.setOnAction(this::weeklyAbsencePdfButton_Handler);
        }

        if (monthlyAbsencePdfButton != null) {
            monthlyAbsencePdfButton.setOnAction(this::monthlyAbsencePdfButton_Handler);
        }

        if (subjectFollowPortraitPdfButton != null) {
            subjectFollowPortraitPdfButton.setOnAction(this::subjectFollowPortraitPdfButton_Handler);
        }

        if (subjectFollowLandscapePdfButton != null) {
            subjectFollowLandscapePdfButton.setOnAction(this::subjectFollowLandscapePdfButton_Handler);
        }
    }

    @FXML
    private void weeklyAbsencePdfButton_Handler(ActionEvent event) {
        // Only the dialog title and the load-error text differ among the four handlers; the
        // selection logic is shared.
        WeeklyAbsenceFilter filter = showAbsenceFilterDialog(
                "سجل الغياب الأسبوعي:",
                "تعذر تحميل بيانات سجل الغياب الأسبوعي."
        );
        // A null filter covers cancel, any non-confirming dialog result and a database error while
        // loading, and in each case nothing is exported.
        if (filter == null) return;
        exportWeeklyAbsencePdf(filter);
    }

    @FXML
    private void monthlyAbsencePdfButton_Handler(ActionEvent event) {
        WeeklyAbsenceFilter filter = showAbsenceFilterDialog(
                "سجل الغياب الشهري:",
                "تعذر تحميل بيانات سجل الغياب الشهري."
        );
        if (filter == null) return;

        exportMonthlyAbsencePdf(filter);
    }

    @FXML
    private void subjectFollowPortraitPdfButton_Handler(ActionEvent event) {
        WeeklyAbsenceFilter filter = showAbsenceFilterDialog(
                "سجل متابعة المواد بالطول:",
                "تعذر تحميل بيانات سجل متابعة المواد بالطول."
        );
        if (filter == null) return;

        exportSubjectFollowPortraitPdf(filter);
    }

    @FXML
    private void subjectFollowLandscapePdfButton_Handler(ActionEvent event) {
        WeeklyAbsenceFilter filter = showAbsenceFilterDialog(
                "سجل متابعة المواد بالعرض:",
                "تعذر تحميل بيانات سجل متابعة المواد بالعرض."
        );
        if (filter == null) return;

        exportSubjectFollowLandscapePdf(filter);
    }

    /**
     * Returns null on an SQLException while filling the lists, or on any dialog result other than
     * 1. Otherwise every filter field is set, because the confirm callback rejects the dialog
     * while any combo has no selection.
     */
    private WeeklyAbsenceFilter showAbsenceFilterDialog(String dialogTitle, String loadErrorMessage) {
        // One width for all four combos keeps the rows aligned next to the 110-wide labels that
        // createDialogRow sets.
        double fixedWidth = 250;

        ComboBox<TermOption> semesterCombo = createDialogComboBox(fixedWidth);
        ComboBox<String> periodCombo = createDialogComboBox(fixedWidth);
        ComboBox<SafOption> safCombo = createDialogComboBox(fixedWidth);
        ComboBox<FaselOption> faselCombo = createDialogComboBox(fixedWidth);

        semesterCombo.setPromptText("اختر الفصل الدراسي");
        periodCombo.setPromptText("اختر الفترة");
        safCombo.setPromptText("اختر الصف");
        faselCombo.setPromptText("اختر الفصل");

        // The period list is fixed at two entries and needs no database access.
        periodCombo.setItems(FXCollections.observableArrayList("الفترة 1", "الفترة 2"));

        try {
            // Terms and safs are loaded first; the fasel list depends on the selected saf, so it
            // is filled only after a saf is selected.
            loadWeeklyAbsenceFilterData(semesterCombo, safCombo);

            if (!semesterCombo.getItems().isEmpty()) {
                semesterCombo.getSelectionModel().selectFirst();
            }

            // Always succeeds because the period list is never empty, so the first of its two
            // entries starts selected.
            periodCombo.getSelectionModel().selectFirst();

            // With no safs, the fasel list stays empty and the confirm check later blocks export.
            if (!safCombo.getItems().isEmpty()) {
                safCombo.getSelectionModel().selectFirst();
                loadFaselsForSaf(
                        safCombo.getSelectionModel().getSelectedItem(),
                        faselCombo
                );
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            showMessageBox("رسالة تنبيه:", loadErrorMessage);
            // The warning is already queued, so the caller only needs to stop.
            return null;
        }

        // Reload the fasel list whenever another saf is picked.
        safCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                // When the selection is cleared, newValue is null, and loadFaselsForSaf then just
                // empties the list.
                loadFaselsForSaf(newValue, faselCombo);
            } catch (SQLException ex) {
                ex.printStackTrace();
                // The list is emptied so that a fasel belonging to the previous saf cannot be
                // submitted together with the new saf.
                faselCombo.getItems().clear();
            }
        });

        VBox content = createDialogBox();

        content.getChildren().addAll(
                createDialogRow(new Label("الفصل الدراسي"), semesterCombo),
                createDialogRow(new Label("الفترة"), periodCombo),
                createDialogRow(new Label("الصف"), safCombo),
                createDialogRow(new Label("الفصل"), faselCombo)
        );

        // The validator callback warns and answers false when any of the four combos has no
        // selection, and answers true otherwise.
        int result = getDashboard().showCustomDialog(
                dialogTitle,
                content,
                520,
                0,
                "تصدير PDF",
                "إلغاء",
                () -> {
                    if (semesterCombo.getSelectionModel().getSelectedItem() == null
                            || periodCombo.getSelectionModel().getSelectedItem() == null
                            || safCombo.getSelectionModel().getSelectedItem() == null
                            || faselCombo.getSelectionModel().getSelectedItem() == null) {
                        showMessageBox("رسالة تنبيه:",
                                "اختر الفصل الدراسي والفترة والصف والفصل.");
                        return false;
                    }
                    return true;
                }
        );

        // Only 1 is treated as confirmation; any other return value counts as cancel.
        if (result != 1) {
            return null;
        }

        WeeklyAbsenceFilter filter = new WeeklyAbsenceFilter();

        TermOption selectedTerm = semesterCombo.getSelectionModel().getSelectedItem();
        SafOption selectedSaf = safCombo.getSelectionModel().getSelectedItem();
        FaselOption selectedFasel = faselCombo.getSelectionModel().getSelectedItem();

        // The ids drive the student query, while the names and the fasel number as text appear in
        // file names and report headers.
        filter.semesterName = selectedTerm.name;
        filter.periodName = periodCombo.getSelectionModel().getSelectedItem();
        filter.safId = selectedSaf.id;
        filter.safName = selectedSaf.name;
        filter.faselId = selectedFasel.id;
        // String.valueOf turns a fasel number such as 3 into the text "3".
        filter.faselNumber = String.valueOf(selectedFasel.number);

        return filter;
    }

    /**
     * Generic, so the same styling serves the String, TermOption, SafOption and FaselOption lists.
     * Each cell shows String.valueOf of its item, which for the option classes is their toString.
     */
    private <T> ComboBox<T> createDialogComboBox(double fixedWidth) {

        ComboBox<T> comboBox = new ComboBox<>();

        comboBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        comboBox.setPrefWidth(fixedWidth);
        comboBox.setMinWidth(fixedWidth);
        comboBox.setMaxWidth(fixedWidth);
        comboBox.setPrefHeight(42);
        comboBox.setMinHeight(42);
        comboBox.setVisibleRowCount(10);

        comboBox.setStyle(
                "-fx-font-family: 'Cairo'; " +
                        "-fx-font-size: 15px; " +
                        "-fx-font-weight: bold; " +
                        "-fx-padding: 0 10 0 10; " +
                        "-fx-text-fill: #1f2937; " +
                        "-fx-background-color: #ffffff; " +
                        "-fx-background-radius: 10; " +
                        "-fx-border-color: #d7e3f2; " +
                        "-fx-border-radius: 10;"
        );

        // getPromptText is read on every update, so the prompts set after this method returns are
        // still shown. An empty or null selection, for example the fasel list after a saf with no
        // fasels, shows its hint instead of a blank button.
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);

                setText(
                        empty || item == null
                                ? comboBox.getPromptText()
                                : String.valueOf(item)
                );

                setAlignment(Pos.CENTER);
                setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                setStyle(
                        "-fx-padding: 0 12 0 12; " +
                                "-fx-alignment: CENTER; " +
                                "-fx-text-alignment: CENTER; " +
                                "-fx-font-family: 'Cairo'; " +
                                "-fx-font-size: 15px; " +
                                "-fx-font-weight: bold; " +
                                "-fx-text-fill: #1f2937; " +
                                "-fx-background-color: transparent;"
                );
            }
        });

        // Empty cells get their text, graphic and style reset, because list cells are reused while
        // scrolling and a recycled cell could otherwise keep an old item's look.
        comboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("-fx-background-color: white; -fx-border-color: transparent;");
                    return;
                }

                setText(String.valueOf(item));
                setAlignment(Pos.CENTER);
                setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                setStyle(
                        "-fx-padding: 10 14 10 14; " +
                                "-fx-alignment: CENTER; " +
                                "-fx-text-alignment: CENTER; " +
                                "-fx-font-family: 'Cairo'; " +
                                "-fx-font-size: 15px; " +
                                "-fx-font-weight: bold; " +
                                "-fx-text-fill: #1f2937; " +
                                "-fx-background-color: #ffffff; " +
                                "-fx-border-width: 0 0 1 0; " +
                                "-fx-border-color: transparent transparent #e5e7eb transparent;"
                );
            }
        });

        // The arrow nodes only exist once a skin is attached, so hide them again after each skin change.
        comboBox.skinProperty().addListener((obs, oldSkin, newSkin) ->
                Platform.runLater(() -> hideDialogComboArrow(comboBox)));

        // Also queued once now; until a skin exists the lookups return null, which
        // hideDialogComboArrow tolerates.
        Platform.runLater(() -> hideDialogComboArrow(comboBox));

        return comboBox;
    }

    /**
     * Making the arrow nodes unmanaged and zero-width removes their space from layout as well as
     * hiding them, so the centred text can use the full combo width. If no skin is attached yet,
     * both lookups return null and nothing changes.
     */
    private void hideDialogComboArrow(ComboBox<?> comboBox) {
        Node arrowButton = comboBox.lookup(".arrow-button");
        Node arrow = comboBox.lookup(".arrow");

        if (arrowButton != null) {
            arrowButton.setManaged(false);
            arrowButton.setVisible(false);
            arrowButton.setStyle(
                    "-fx-padding: 0; " +
                            "-fx-min-width: 0; " +
                            "-fx-pref-width: 0; " +
                            "-fx-max-width: 0; " +
                            "-fx-background-color: transparent;"
            );
        }

        if (arrow != null) {
            arrow.setManaged(false);
            arrow.setVisible(false);
            arrow.setStyle(
                    "-fx-padding: 0; " +
                            "-fx-shape: ''; " +
                            "-fx-background-color: transparent;"
            );
        }
    }

    /**
     * Spacing of 10 between rows. Right-to-left orientation makes each row's first child, its
     * label, sit on the right.
     */
    private VBox createDialogBox() {
        VBox box = new VBox(10);

        box.setPadding(new Insets(16, 18, 16, 18));
        box.setAlignment(Pos.CENTER);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setStyle(
                "-fx-font-family: 'Cairo'; " +
                        "-fx-font-size: 15px; " +
                        "-fx-background-color: transparent;"
        );

        return box;
    }

    /**
     * The label is fixed at 110 wide so that all four fields start at the same offset whatever the
     * label text.
     */
    private HBox createDialogRow(Label label, Node field) {
        label.setPrefWidth(110);
        label.setMinWidth(110);
        label.setMaxWidth(110);
        label.setStyle(
                "-fx-font-family: 'Cairo'; " +
                        "-fx-font-size: 15px; " +
                        "-fx-font-weight: bold;"
        );

        HBox row = new HBox(10, label, field);

        row.setAlignment(Pos.CENTER);
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        return row;
    }

    /**
     * Uses one connection for both queries. Each list is cleared just before it is filled, so
     * repeated calls do not duplicate entries. A null connection is turned into an SQLException,
     * so the caller's catch shows the load-error message.
     */
    private void loadWeeklyAbsenceFilterData(
            ComboBox<TermOption> semesterCombo,
            ComboBox<SafOption> safCombo
    ) throws SQLException {

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new SQLException("فشل الاتصال بقاعدة البيانات.");
            }

            semesterCombo.getItems().clear();

            String termSql = "SELECT term_name FROM school_terms ORDER BY term_order ASC;";
            try (PreparedStatement pstmt = conn.prepareStatement(termSql);
                 ResultSet rs = pstmt.executeQuery()) {

                // Term names pass through safe, so a null name becomes an empty entry rather than
                // a null item.
                while (rs.next()) {
                    semesterCombo.getItems().add(
                            new TermOption(safe(rs.getString("term_name")))
                    );
                }
            }

            safCombo.getItems().clear();

            // Lists only safs whose stage_id matches a row in schools, ordered by saf_order.
            String safSql = """
                    SELECT sf.saf_id, sf.saf_name
                    FROM safs sf
                    JOIN schools sc ON sc.stage_id = sf.stage_id
                    ORDER BY sf.saf_order ASC;
                    """;

            try (PreparedStatement pstmt = conn.prepareStatement(safSql);
                 ResultSet rs = pstmt.executeQuery()) {

                while (rs.next()) {
                    safCombo.getItems().add(
                            new SafOption(
                                    rs.getInt("saf_id"),
                                    safe(rs.getString("saf_name"))
                            )
                    );
                }
            }
        }
    }

    /**
     * Clears the list first, so a null saf or a query with no rows leaves it empty with nothing
     * selected. Otherwise the fasel with the lowest fasel_num ends up selected. Exceptions
     * propagate, and both callers handle them.
     */
    private void loadFaselsForSaf(SafOption safOption, ComboBox<FaselOption> faselCombo) throws SQLException {
        faselCombo.getItems().clear();

        if (safOption == null) {
            return;
        }

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new SQLException("فشل الاتصال بقاعدة البيانات.");
            }

            String sql = "SELECT fasel_id, fasel_num FROM fasels WHERE saf_id = ? ORDER BY fasel_num ASC;";

            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                // The saf id is bound as a parameter rather than concatenated into the SQL text.
                pstmt.setInt(1, safOption.id);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        faselCombo.getItems().add(
                                new FaselOption(
                                        rs.getInt("fasel_id"),
                                        rs.getInt("fasel_num")
                                )
                        );
                    }
                }
            }
        }

        if (!faselCombo.getItems().isEmpty()) {
            faselCombo.getSelectionModel().selectFirst();
        }
    }

    private void exportWeeklyAbsencePdf(WeeklyAbsenceFilter filter) {
        String fileName = "سجل الغياب الأسبوعي - " + filter.safName + " - فصل " + filter.faselNumber;
        // The output file is chosen before the loader starts. Example: saf name A and fasel number
        // 2 give the weekly title, " - A - ", the fasel word, a space, "2" and ".pdf", with " (1)"
        // inserted before ".pdf" if that name is taken.
        File outFile = desktopExportFile(safeExportFileName(fileName), ".pdf");

        getDashboard().runWithLoader(() -> {
            try {
                WeeklyAbsencePdf.WeeklyAbsenceExportData data = buildWeeklyAbsenceExportData(filter);

                // Returns before any writing when the saf and fasel have no listed students, so no
                // PDF is produced for them.
                if (data.students.isEmpty()) {
                    Platform.runLater(() ->
                            showMessageBox("رسالة تنبيه:", "لا توجد أسماء طلاب في الصف والفصل المحددين.")
                    );
                    return;
                }

                WeeklyAbsencePdf.exportWeeklyAbsenceReport(outFile, data);

                Platform.runLater(() ->
                        showMessageBox("رسالة تأكيد:", "تم تصدير سجل الغياب الأسبوعي على سطح المكتب بنجاح.")
                );

            } catch (Exception ex) {
                // Any failure, whether from a query or from the PDF writer, ends in one generic
                // warning; the stack trace goes to standard error.
                ex.printStackTrace();

                Platform.runLater(() ->
                        showMessageBox("رسالة تنبيه:", "تعذر تصدير سجل الغياب الأسبوعي.")
                );
            }
        });
    }

    /**
     * Students come back sorted by name and include only rows with a null, blank or the one status
     * value written in the query. Names that are empty after trimming are dropped. schoolName is
     * assigned only if the schools table has a row, and hijriYear may be empty.
     */
    private WeeklyAbsencePdf.WeeklyAbsenceExportData buildWeeklyAbsenceExportData(WeeklyAbsenceFilter filter)
            throws SQLException {

        WeeklyAbsencePdf.WeeklyAbsenceExportData data = new WeeklyAbsencePdf.WeeklyAbsenceExportData();

        data.semesterName = filter.semesterName;
        data.periodName = filter.periodName;
        data.safName = filter.safName;
        data.faselNumber = filter.faselNumber;
        data.hijriYear = currentHijriYear();

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new SQLException("فشل الاتصال بقاعدة البيانات.");
            }

            // When several schools exist, the one with the lowest school_id is used.
            String schoolSql = "SELECT school_name FROM schools ORDER BY school_id LIMIT 1;";
            try (PreparedStatement pstmt = conn.prepareStatement(schoolSql);
                 ResultSet rs = pstmt.executeQuery()) {

                if (rs.next()) {
                    data.schoolName = safe(rs.getString("school_name"));
                }
            }

            String studentSql = """
                    SELECT s.student_name
                    FROM students s
                    JOIN student_details sd ON sd.student_id = s.student_id
                    WHERE sd.saf_id = ?
                      AND sd.fasel_id = ?
                      AND (
                            sd.status IS NULL
                            OR TRIM(sd.status) = ''
                            OR sd.status = 'انتظام'
                      )
                    ORDER BY s.student_name ASC;
                    """;

            try (PreparedStatement pstmt = conn.prepareStatement(studentSql)) {
                pstmt.setInt(1, filter.safId);
                pstmt.setInt(2, filter.faselId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String studentName = safe(rs.getString("student_name"));
                        // Keeps blank names out of the report, so a class whose only names are
                        // blank counts as empty and triggers the no-students warning.
                        if (!studentName.isEmpty()) {
                            data.students.add(studentName);
                        }
                    }
                }
            }
        }

        return data;
    }

    private void exportSubjectFollowPortraitPdf(WeeklyAbsenceFilter filter) {
        String fileName = "سجل متابعة المواد بالطول - " + filter.safName + " - فصل " + filter.faselNumber;

        File outFile = desktopExportFile(safeExportFileName(fileName), ".pdf");

        getDashboard().runWithLoader(() -> {
            try {
                SubjectFollowPortraitPdf.SubjectFollowExportData data =
                        buildSubjectFollowPortraitExportData(filter);

                if (data.students.isEmpty()) {
                    Platform.runLater(() ->
                            showMessageBox("رسالة تنبيه:", "لا توجد أسماء طلاب في الصف والفصل المحددين.")
                    );
                    return;
                }

                SubjectFollowPortraitPdf.exportSubjectFollowReport(outFile, data);

                Platform.runLater(() ->
                        showMessageBox("رسالة تأكيد:", "تم تصدير سجل متابعة المواد بالطول على سطح المكتب بنجاح.")
                );

            } catch (Exception ex) {
                ex.printStackTrace();

                Platform.runLater(() ->
                        showMessageBox("رسالة تنبيه:", "تعذر تصدير سجل متابعة المواد بالطول.")
                );
            }
        });
    }

    /**
     * Runs the full weekly query and copies each field into the portrait writer's own data class;
     * the student query and filters are the weekly ones.
     */
    private SubjectFollowPortraitPdf.SubjectFollowExportData buildSubjectFollowPortraitExportData(
            WeeklyAbsenceFilter filter
    ) throws SQLException {

        WeeklyAbsencePdf.WeeklyAbsenceExportData baseData = buildWeeklyAbsenceExportData(filter);

        SubjectFollowPortraitPdf.SubjectFollowExportData data =
                new SubjectFollowPortraitPdf.SubjectFollowExportData();

        data.schoolName = baseData.schoolName;
        data.hijriYear = baseData.hijriYear;
        data.semesterName = baseData.semesterName;
        data.periodName = baseData.periodName;
        data.safName = baseData.safName;
        data.faselNumber = baseData.faselNumber;
        // addAll adds the names to the students list that the new data object starts with.
        data.students.addAll(baseData.students);

        return data;
    }

    private void exportSubjectFollowLandscapePdf(WeeklyAbsenceFilter filter) {
        String fileName = "سجل متابعة المواد بالعرض - " + filter.safName + " - فصل " + filter.faselNumber;

        File outFile = desktopExportFile(safeExportFileName(fileName), ".pdf");

        // Same flow as the weekly export: the file is chosen first, the loader does the query and
        // the write, and an empty student list stops before writing.
        getDashboard().runWithLoader(() -> {
            try {
                SubjectFollowLandscapePdf.SubjectFollowExportData data =
                        buildSubjectFollowExportData(filter);

                if (data.students.isEmpty()) {
                    Platform.runLater(() ->
                            showMessageBox("رسالة تنبيه:", "لا توجد أسماء طلاب في الصف والفصل المحددين.")
                    );
                    return;
                }

                SubjectFollowLandscapePdf.exportSubjectFollowReport(outFile, data);

                Platform.runLater(() ->
                        showMessageBox("رسالة تأكيد:", "تم تصدير سجل متابعة المواد بالعرض على سطح المكتب بنجاح.")
                );

            } catch (Exception ex) {
                ex.printStackTrace();

                Platform.runLater(() ->
                        showMessageBox("رسالة تنبيه:", "تعذر تصدير سجل متابعة المواد بالعرض.")
                );
            }
        });
    }

    /**
     * Identical to the portrait builder except for the target class; both depend on
     * buildWeeklyAbsenceExportData.
     */
    private SubjectFollowLandscapePdf.SubjectFollowExportData buildSubjectFollowExportData(
            WeeklyAbsenceFilter filter
    ) throws SQLException {

        WeeklyAbsencePdf.WeeklyAbsenceExportData baseData = buildWeeklyAbsenceExportData(filter);

        SubjectFollowLandscapePdf.SubjectFollowExportData data =
                new SubjectFollowLandscapePdf.SubjectFollowExportData();

        data.schoolName = baseData.schoolName;
        data.hijriYear = baseData.hijriYear;
        data.semesterName = baseData.semesterName;
        data.periodName = baseData.periodName;
        data.safName = baseData.safName;
        data.faselNumber = baseData.faselNumber;
        data.students.addAll(baseData.students);

        return data;
    }

    private void exportMonthlyAbsencePdf(WeeklyAbsenceFilter filter) {
        String fileName = "سجل الغياب الشهري - " + filter.safName + " - فصل " + filter.faselNumber;

        File outFile = desktopExportFile(safeExportFileName(fileName), ".pdf");

        // Same flow as the other exports, with the monthly writer and monthly messages.
        getDashboard().runWithLoader(() -> {
            try {
                MonthlyAbsencePdf.MonthlyAbsenceExportData data = buildMonthlyAbsenceExportData(filter);

                if (data.students.isEmpty()) {
                    Platform.runLater(() ->
                            showMessageBox("رسالة تنبيه:", "لا توجد أسماء طلاب في الصف والفصل المحددين.")
                    );
                    return;
                }

                MonthlyAbsencePdf.exportMonthlyAbsenceReport(outFile, data);

                Platform.runLater(() ->
                        showMessageBox("رسالة تأكيد:", "تم تصدير سجل الغياب الشهري على سطح المكتب بنجاح.")
                );

            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.runLater(() ->
                        showMessageBox("رسالة تنبيه:", "تعذر تصدير سجل الغياب الشهري.")
                );
            }
        });
    }

    /**
     * Repeats the weekly builder's two queries and its status and empty-name filters, filling the
     * monthly data class directly. A change to which students are selected must be made here as
     * well as in buildWeeklyAbsenceExportData.
     */
    private MonthlyAbsencePdf.MonthlyAbsenceExportData buildMonthlyAbsenceExportData(
            WeeklyAbsenceFilter filter
    ) throws SQLException {

        MonthlyAbsencePdf.MonthlyAbsenceExportData data =
                new MonthlyAbsencePdf.MonthlyAbsenceExportData();

        data.semesterName = filter.semesterName;
        data.periodName = filter.periodName;
        data.safName = filter.safName;
        data.faselNumber = filter.faselNumber;
        data.hijriYear = currentHijriYear();

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new SQLException("فشل الاتصال بقاعدة البيانات.");
            }

            // As in the weekly builder, the school with the lowest school_id supplies the name.
            String schoolSql = "SELECT school_name FROM schools ORDER BY school_id LIMIT 1;";
            try (PreparedStatement pstmt = conn.prepareStatement(schoolSql);
                 ResultSet rs = pstmt.executeQuery()) {

                if (rs.next()) {
                    data.schoolName = safe(rs.getString("school_name"));
                }
            }

            String studentSql = """
                    SELECT s.student_name
                    FROM students s
                    JOIN student_details sd ON sd.student_id = s.student_id
                    WHERE sd.saf_id = ?
                      AND sd.fasel_id = ?
                      AND (
                            sd.status IS NULL
                            OR TRIM(sd.status) = ''
                            OR sd.status = 'انتظام'
                      )
                    ORDER BY s.student_name ASC;
                    """;

            try (PreparedStatement pstmt = conn.prepareStatement(studentSql)) {
                pstmt.setInt(1, filter.safId);
                pstmt.setInt(2, filter.faselId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String studentName = safe(rs.getString("student_name"));

                        if (!studentName.isEmpty()) {
                            data.students.add(studentName);
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * Reads the current year-of-era in the Hijrah calendar from the system clock. Any exception,
     * for example for a date outside that calendar's supported range, yields an empty year instead
     * of aborting the export.
     */
    private String currentHijriYear() {
        try {
            return String.valueOf(HijrahDate.now().get(ChronoField.YEAR_OF_ERA));
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Falls back to the home folder when it has no Desktop directory. It then tries numbered
     * suffixes until a name is free: if "R.pdf" and "R (1).pdf" exist, it returns "R (2).pdf".
     */
    private File desktopExportFile(String baseName, String extension) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");

        if (!desktop.exists() || !desktop.isDirectory()) {
            desktop = new File(System.getProperty("user.home"));
        }

        File file = new File(desktop, baseName + extension);
        int counter = 1;

        while (file.exists()) {
            file = new File(desktop, baseName + " (" + counter + ")" + extension);
            counter++;
        }

        return file;
    }

    /**
     * Replaces each of \ / : * ? " < > | with a hyphen, collapses whitespace runs to one space,
     * and strips trailing spaces and dots. Example: "A/B  ." becomes "A-B  .", then "A-B .", then
     * "A-B". Null, blank or fully stripped input gets the default name.
     */
    private static String safeExportFileName(String value) {
        String text = value == null ? "" : value.trim();

        if (text.isEmpty()) {
            return "تقرير";
        }

        text = text.replaceAll("[\\\\/:*?\"<>|]", "-");
        text = text.replaceAll("\\s+", " ").trim();
        text = text.replaceAll("[\\s.]+$", "");

        return text.isEmpty() ? "تقرير" : text;
    }

    /**
     * Null becomes an empty string and other values are trimmed, so callers can test isEmpty
     * without a null check.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mutable holder filled only by showAbsenceFilterDialog and read by all four exporters and
     * their builders.
     */
    private static final class WeeklyAbsenceFilter {
        String semesterName;
        String periodName;
        int safId;
        String safName;
        int faselId;
        String faselNumber;
    }

    /**
     * toString supplies the text the combo cells show.
     */
    private static final class TermOption {
        final String name;

        TermOption(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The id is bound into the fasel and student queries, and the name is shown and used in
     * titles.
     */
    private static final class SafOption {
        final int id;
        final String name;

        SafOption(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Displayed as a fixed prefix plus the number, for example the prefix followed by 3; the id is
     * what the student query uses.
     */
    private static final class FaselOption {
        final int id;
        final int number;

        FaselOption(int id, int number) {
            this.id = id;
            this.number = number;
        }

        @Override
        public String toString() {
            return "الفصل " + number;
        }
    }

    /**
     * Looked up on every call and never cached. Throws IllegalStateException when no dashboard is
     * active, which inside a lambda surfaces wherever that lambda runs.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();

        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }

        return dashboard;
    }

    /**
     * Classifies by substring: a title containing any of three fixed words gets the warning style,
     * and a null title is informational.
     */
    private boolean isWarningTitle(String title) {
        if (title == null) {
            return false;
        }

        return title.contains("تنبيه")
                || title.contains("تحذير")
                || title.contains("خطأ");
    }

    private void showInfoMessage(String title, String message) {
        // Posted with runLater, so it can be called from any thread; the dashboard lookup also
        // happens at that later time on the FX thread.
        Platform.runLater(() ->
                getDashboard().showInfoMessage(title, message)
        );
    }

    private void showWarningMessage(String title, String message) {
        // Posted with runLater for the same reason as showInfoMessage.
        Platform.runLater(() ->
                getDashboard().showWarningMessage(title, message)
        );
    }

    /**
     * Every message in this controller passes through here, so the title text alone decides
     * between the warning and info styles.
     */
    private void showMessageBox(String title, String message) {
        if (isWarningTitle(title)) {
            showWarningMessage(title, message);
        } else {
            showInfoMessage(title, message);
        }
    }
}
