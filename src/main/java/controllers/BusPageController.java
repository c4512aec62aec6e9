/*
 * Runs the bus-management page: a table of buses loaded from SQLite, add, edit and delete dialogs,
 * a seat grid for the selected bus, assigning students to seats, and PDF export of the seating.
 * Control runs from loadBuses, which fills the table and reselects a row, to the selection
 * listener, which shows the bus details and calls loadSeatAssignments, then to renderSeats, whose
 * seat buttons call selectSeat. The assign and remove actions write to the bus_seats table and
 * then reload the assignments, so the grid is rebuilt from the database after each change. The
 * shared state is the buses list, the currentAssignments map and selectedSeatNumber, all read and
 * written on the JavaFX thread. Each database method opens its own connection through
 * SqliteConnection.connect and closes it with try-with-resources.
 */
package controllers;

import helpers.PdfExportUtil.bus.BusSeatListPdf;
import helpers.PdfExportUtil.bus.BusSeatMapPdf;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;
import javafx.util.StringConverter;

import main.SqliteConnection;

/**
 * Any of the injected FXML controls may be absent, so most UI updates are guarded by a null check
 * and the page still loads. Dialogs and messages go through the active MainDashboardController.
 */
public class BusPageController implements Initializable {

    @FXML private StackPane stackPane;
    @FXML private Button addBusButton;
    @FXML private Button editBusButton;
    @FXML private Button deleteBusButton;
    @FXML private Button printListButton;

    @FXML private Button printMapButton;

    @FXML private Label busCountLabel;
    @FXML private TableView<BusRow> busTable;
    @FXML private TableColumn<BusRow, String> busNumberColumn;
    @FXML private TableColumn<BusRow, String> driverNameColumn;
    @FXML private TableColumn<BusRow, String> driverPhoneColumn;

    @FXML private Label selectedBusNumberLabel;
    @FXML private Label selectedDriverNameLabel;
    @FXML private Label selectedDriverPhoneLabel;
    @FXML private Label selectedSeatCountLabel;
    @FXML private Label selectedSeatLabel;
    @FXML private Label selectedStudentLabel;
    @FXML private Button assignStudentButton;
    @FXML private Button removeStudentButton;

    @FXML private ScrollPane seatScrollPane;
    @FXML private GridPane seatGrid;
    @FXML private Label seatEmptyStateLabel;

    /**
     * Backing list of all buses, refilled in place by loadBuses so that the FilteredList wrapping
     * it and the table stay bound to the same list.
     */
    private final ObservableList<BusRow> buses = FXCollections.observableArrayList();
    /**
     * Wraps buses with a predicate that accepts every row. updateBusCount counts this list, so the
     * count label shows the visible rows.
     */
    private FilteredList<BusRow> filteredBuses;
    /**
     * Seat number to occupant for the selected bus. It holds occupied seats only, so a missing key
     * means an empty seat. Rendering, seat selection, removal and both exports read it.
     */
    private final Map<Integer, SeatAssignment> currentAssignments = new HashMap<>();
    /**
     * Seat picked in the grid, or -1 for none. Callers test it with <= 0, so seat numbers start at
     * 1.
     */
    private int selectedSeatNumber = -1;

    /**
     * Order matters: the table and listener are set up first, then the detail panel is reset to
     * its empty state, and only then are buses loaded. Selecting a row in loadBuses fires the
     * listener, which fills the panel and the seat grid.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setupBusTable();
        setupSelection();
        setupActions();
        clearSelectedBus();
        loadBuses();
    }

    /**
     * Binds each column to a BusRow property so the cells follow the row values, then puts the
     * filtered list into the table.
     */
    private void setupBusTable() {
        if (busNumberColumn != null) {
            busNumberColumn.setCellValueFactory(data -> data.getValue().busNumberProperty());
            busNumberColumn.setStyle("-fx-alignment: CENTER;");
        }
        if (driverNameColumn != null) {
            driverNameColumn.setCellValueFactory(data -> data.getValue().driverNameProperty());
        }
        if (driverPhoneColumn != null) {
            driverPhoneColumn.setCellValueFactory(data -> data.getValue().driverPhoneProperty());
            driverPhoneColumn.setStyle("-fx-alignment: CENTER;");
        }

        filteredBuses = new FilteredList<>(buses, bus -> true);
        if (busTable != null) {
            busTable.setItems(filteredBuses);
            busTable.setPlaceholder(new Label("لا توجد باصات مسجلة"));
            // The three width bindings add up to 100% of the table width (15% + 50% + 35%), so the
            // columns fill the table as it is resized.
            busTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
            busNumberColumn.prefWidthProperty().bind(busTable.widthProperty().multiply(0.15));
            driverNameColumn.prefWidthProperty().bind(busTable.widthProperty().multiply(0.50));
            driverPhoneColumn.prefWidthProperty().bind(busTable.widthProperty().multiply(0.35));
        }
    }

    /**
     * Central hook for bus selection. Picking a row shows its details and loads its seats. A null
     * selection, for example after the list is cleared, resets the panel and empties the grid.
     */
    private void setupSelection() {
        if (busTable == null) return;

        busTable.getSelectionModel().selectedItemProperty().addListener((observable, oldBus, newBus) -> {
            if (newBus == null) {
                clearSelectedBus();
            } else {
                showSelectedBus(newBus);
                loadSeatAssignments(newBus);
            }
        });
    }

    /**
     * Assign and remove start disabled. selectSeat enables them once a seat is picked, and
     * clearSeatSelection disables them again.
     */
    private void setupActions() {
        if (addBusButton != null) addBusButton.setOnAction(e -> openAddBusDialog());
        if (editBusButton != null) editBusButton.setOnAction(e -> openEditBusDialog());
        if (deleteBusButton != null) deleteBusButton.setOnAction(e -> deleteSelectedBus());
        if (assignStudentButton != null) {
            assignStudentButton.setOnAction(e -> assignStudentToSelectedSeat());
            assignStudentButton.setDisable(true);
        }
        if (removeStudentButton != null) {
            removeStudentButton.setOnAction(e -> removeStudentFromSelectedSeat());
            removeStudentButton.setDisable(true);
        }
        if (printListButton != null) printListButton.setOnAction(e -> printSeatList());

        if (printMapButton != null) printMapButton.setOnAction(e -> printSeatMap());
    }

    /**
     * Reloads every bus from the database and restores the earlier selection by id. If that bus is
     * gone it selects the first row; if the list is empty it clears the panel.
     */
    private void loadBuses() {
        // The id is captured before buses.clear(), because clearing the list drops the table
        // selection and getSelectedBus would then return null.
        Integer selectedBusId = getSelectedBus() == null ? null : getSelectedBus().getBusId();
        buses.clear();

        // Buses whose number starts with a digit sort by numeric value, and all others sort after
        // them using 999999, with a case-insensitive text sort as the tiebreaker. For example
        // "10", "2" and "A" come out as 2, 10, A, and SQLite's CAST reads the leading digits, so
        // "12B" sorts as 12.
        String sql = "SELECT bus_id, bus_number, driver_name, driver_phone, seats_count\n" +
                "FROM buses\n" +
                "ORDER BY\n" +
                "    CASE WHEN bus_number GLOB '[0-9]*' THEN CAST(bus_number AS INTEGER) ELSE 999999 END,\n" +
                "    bus_number COLLATE NOCASE\n";

        try (Connection conn = SqliteConnection.connect()) {
            // With no connection the count is still refreshed, so the label shows 0 for the
            // cleared list before the method returns.
            if (conn == null) {
                updateBusCount();
                showWarning("تعذر الاتصال بقاعدة البيانات.");
                return;
            }

            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    buses.add(new BusRow(
                            rs.getInt("bus_id"),
                            rs.getString("bus_number"),
                            rs.getString("driver_name"),
                            rs.getString("driver_phone"),
                            rs.getInt("seats_count")
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showWarning("تعذر تحميل بيانات الباصات.");
        }

        // Runs after both success and failure, so the label matches whatever rows were loaded,
        // possibly none.
        updateBusCount();

        if (busTable == null) return;
        if (buses.isEmpty()) {
            clearSelectedBus();
            return;
        }

        // Keep the previously selected bus selected after reloading, otherwise fall back to the first one.
        BusRow toSelect = null;
        if (selectedBusId != null) {
            for (BusRow bus : buses) {
                // Compares an int with an Integer, which unboxes selectedBusId; this is reached
                // only when it is non-null.
                if (bus.getBusId() == selectedBusId) {
                    toSelect = bus;
                    break;
                }
            }
        }
        if (toSelect == null) toSelect = buses.get(0);

        // Selecting the row fires the listener from setupSelection, so the details and seat grid
        // refresh even when the same bus is selected again after a reload.
        busTable.getSelectionModel().select(toSelect);
        busTable.scrollTo(toSelect);
    }

    /**
     * Takes the size of filteredBuses once it exists and the raw list before setupBusTable has
     * created it.
     */
    private void updateBusCount() {
        if (busCountLabel == null) return;
        int count = filteredBuses == null ? buses.size() : filteredBuses.size();
        busCountLabel.setText(String.valueOf(count));
    }

    /**
     * Fills the detail labels for one bus and drops any seat selection from the previous bus.
     * valueOrDash shows a dash for blank fields.
     */
    private void showSelectedBus(BusRow bus) {
        if (bus == null) {
            clearSelectedBus();
            return;
        }

        if (selectedBusNumberLabel != null) selectedBusNumberLabel.setText(valueOrDash(bus.getBusNumber()));
        if (selectedDriverNameLabel != null) selectedDriverNameLabel.setText(valueOrDash(bus.getDriverName()));
        if (selectedDriverPhoneLabel != null) selectedDriverPhoneLabel.setText(valueOrDash(bus.getDriverPhone()));
        if (selectedSeatCountLabel != null) selectedSeatCountLabel.setText(String.valueOf(bus.getSeatsCount()));

        clearSeatSelection();
    }

    /**
     * Resets all bus-dependent state: the assignment map, the seat selection, the detail labels,
     * and the grid, which is replaced by the visible prompt label. setManaged(true) makes the
     * label take layout space again after renderSeats hid it.
     */
    private void clearSelectedBus() {
        currentAssignments.clear();
        selectedSeatNumber = -1;

        if (selectedBusNumberLabel != null) selectedBusNumberLabel.setText("—");
        if (selectedDriverNameLabel != null) selectedDriverNameLabel.setText("—");
        if (selectedDriverPhoneLabel != null) selectedDriverPhoneLabel.setText("—");
        if (selectedSeatCountLabel != null) selectedSeatCountLabel.setText("0");
        clearSeatSelection();

        if (seatGrid != null) seatGrid.getChildren().clear();
        if (seatEmptyStateLabel != null) {
            seatEmptyStateLabel.setText("اختر باصاً من القائمة لعرض المقاعد");
            seatEmptyStateLabel.setVisible(true);
            seatEmptyStateLabel.setManaged(true);
        }
    }

    /**
     * Inserts a new bus from the dialog values and reloads the list. The new bus is not selected
     * unless it is the only row, because loadBuses restores the previous selection.
     */
    private void openAddBusDialog() {
        BusFormData data = showBusDialog("إضافة البيانات:", null);
        if (data == null) return;

        // The id is left out of the INSERT, so the database assigns bus_id.
        String sql = "INSERT INTO buses (bus_number, driver_name, driver_phone, seats_count)\n" +
                "VALUES (?, ?, ?, ?)\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, data.busNumber);
            stmt.setString(2, data.driverName);
            stmt.setString(3, data.driverPhone);
            stmt.setInt(4, data.seatsCount);
            stmt.executeUpdate();

            showInfo("تمت إضافة الباص بنجاح.");
            loadBuses();
        } catch (SQLException e) {
            e.printStackTrace();
            // A duplicate bus number is told apart from other failures only by the word "unique"
            // in the SQLite error text.
            if (isUniqueConstraint(e)) {
                showWarning("رقم الباص موجود مسبقاً.");
            } else {
                showWarning("تعذر إضافة الباص.");
            }
        }
    }

    /**
     * Edits the selected bus. The dialog opens with its current values, and the new seat count is
     * checked against existing assignments before the UPDATE runs.
     */
    private void openEditBusDialog() {
        BusRow selected = getSelectedBus();
        if (selected == null) {
            showWarning("اختر باصاً من القائمة أولاً.");
            return;
        }

        BusFormData data = showBusDialog("تعديل البيانات:", selected);
        if (data == null) return;

        // The highest occupied seat sets the lowest allowed seat count. For example, with a
        // student on seat 30, lowering the count to 28 is refused, while 30 or more is accepted.
        // An empty bus returns 0, so any count from 1 to 80 passes.
        int highestAssignedSeat = getHighestAssignedSeat(selected.getBusId());
        if (data.seatsCount < highestAssignedSeat) {
            showWarning("لا يمكن تقليل عدد المقاعد لأن هناك طالباً معيناً على مقعد أعلى من العدد الجديد.");
            return;
        }

        String sql = "UPDATE buses\n" +
                "SET bus_number = ?, driver_name = ?, driver_phone = ?, seats_count = ?\n" +
                "WHERE bus_id = ?\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, data.busNumber);
            stmt.setString(2, data.driverName);
            stmt.setString(3, data.driverPhone);
            stmt.setInt(4, data.seatsCount);
            stmt.setInt(5, selected.getBusId());
            stmt.executeUpdate();

            showInfo("تم تعديل بيانات الباص بنجاح.");
            loadBuses();
        } catch (SQLException e) {
            e.printStackTrace();
            if (isUniqueConstraint(e)) {
                showWarning("رقم الباص مستخدم لباص آخر.");
            } else {
                showWarning("تعذر تعديل بيانات الباص.");
            }
        }
    }

    /**
     * Deletes the selected bus and its seat rows after the user confirms. Both deletes run in one
     * transaction, so either both apply or neither does.
     */
    private void deleteSelectedBus() {
        BusRow selected = getSelectedBus();
        if (selected == null) {
            showWarning("اختر باصاً من القائمة أولاً.");
            return;
        }

        if (!confirm("رسالة تأكيد:", "هل تريد حذف الباص رقم " + valueOrDash(selected.getBusNumber()) + "؟")) {
            return;
        }

        String deleteSeatsSql = "DELETE FROM bus_seats WHERE bus_id = ?";
        String deleteBusSql = "DELETE FROM buses WHERE bus_id = ?";

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                showWarning("تعذر الاتصال بقاعدة البيانات.");
                return;
            }

            // Manual commit mode groups the two DELETE statements into one transaction.
            conn.setAutoCommit(false);
            try {
                // Seat rows are removed first so that no bus_seats rows are left pointing at the
                // deleted bus_id.
                try (PreparedStatement stmt = conn.prepareStatement(deleteSeatsSql)) {
                    stmt.setInt(1, selected.getBusId());
                    stmt.executeUpdate();
                }
                try (PreparedStatement stmt = conn.prepareStatement(deleteBusSql)) {
                    stmt.setInt(1, selected.getBusId());
                    stmt.executeUpdate();
                }
                conn.commit();
                showInfo("تم حذف الباص بنجاح.");
                loadBuses();
            } catch (SQLException e) {
                // Rolls back, then rethrows so the outer catch logs the error and shows the
                // failure message.
                conn.rollback();
                throw e;
            } finally {
                // Restores auto-commit on the connection whether the transaction committed or
                // rolled back.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر حذف الباص.");
        }
    }

    /**
     * Builds the add/edit form and returns the validated values, or null when the dialog does not
     * return 1. With a null bus the fields start empty and the seat count defaults to 28.
     */
    private BusFormData showBusDialog(String title, BusRow bus) {
        double fixedWidth = 250;

        TextField busNumberField = createDialogTextField(fixedWidth);
        TextField driverNameField = createDialogTextField(fixedWidth);
        TextField driverPhoneField = createDialogTextField(fixedWidth);
        TextField seatsCountField = createDialogTextField(fixedWidth);

        busNumberField.setText(bus == null ? "" : safe(bus.getBusNumber()));
        driverNameField.setText(bus == null ? "" : safe(bus.getDriverName()));
        driverPhoneField.setText(bus == null ? "" : safe(bus.getDriverPhone()));
        seatsCountField.setText(bus == null ? "28" : String.valueOf(bus.getSeatsCount()));

        busNumberField.setPromptText("مثال: 1");
        driverNameField.setPromptText("اسم السائق");
        driverPhoneField.setPromptText("05xxxxxxxx");
        seatsCountField.setPromptText("عدد المقاعد");

        // Phone field accepts digits only, at most 10 of them.
        driverPhoneField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Calling setText from inside the listener fires it again, but on that second pass the
            // text is already clean and the if stops the loop. Example: typing "05-123456789"
            // leaves "0512345678", the first 10 of the 11 digits.
            String digits = newValue.replaceAll("[^\\d]", "");
            if (digits.length() > 10) {
                digits = digits.substring(0, 10);
            }
            if (!digits.equals(newValue)) {
                driverPhoneField.setText(digits);
            }
        });

        // Non-digits are stripped but there is no length cap here. A very long number fails
        // Integer.parseInt during validation, and that failure is reported as invalid input.
        seatsCountField.textProperty().addListener((observable, oldValue, newValue) -> {
            String digits = newValue.replaceAll("[^\\d]", "");
            if (!digits.equals(newValue)) {
                seatsCountField.setText(digits);
            }
        });

        VBox controls = createDialogBox();
        controls.getChildren().addAll(
                createDialogRow(new Label("رقم الباص"), busNumberField),
                createDialogRow(new Label("اسم السائق"), driverNameField),
                createDialogRow(new Label("رقم الجوال"), driverPhoneField),
                createDialogRow(new Label("عدد المقاعد"), seatsCountField)
        );

        // The validation lambda cannot assign a local variable, so it stores the accepted form in
        // this holder.
        AtomicReference<BusFormData> result = new AtomicReference<>();

        // The callback returns false after showing a warning and focusing the bad field. It
        // returns true only after storing the trimmed and parsed values in result.
        int clicked = getDashboard().showCustomDialog(
                title,
                controls,
                520,
                0,
                "حفظ",
                "إلغاء",
                () -> {
                    String busNumber = busNumberField.getText().trim();
                    String driverName = driverNameField.getText().trim();
                    String driverPhone = driverPhoneField.getText().trim();
                    String seatsText = seatsCountField.getText().trim();

                    if (busNumber.isEmpty()) {
                        showWarning("أدخل رقم الباص.");
                        busNumberField.requestFocus();
                        return false;
                    }

                    if (driverName.isEmpty()) {
                        showWarning("أدخل اسم السائق.");
                        driverNameField.requestFocus();
                        return false;
                    }

                    // The number must be exactly 10 digits starting with 05. The input listener
                    // already limits the field to 10 digits, so this check catches numbers that
                    // are too short or have the wrong prefix.
                    if (!driverPhone.matches("^05\\d{8}$")) {
                        showWarning("رقم الجوال يجب أن يتكون من 10 أرقام ويبدأ بـ 05.");
                        driverPhoneField.requestFocus();
                        return false;
                    }

                    int seatCount;
                    try {
                        seatCount = Integer.parseInt(seatsText);
                    } catch (NumberFormatException ex) {
                        showWarning("أدخل عدداً صحيحاً للمقاعد.");
                        seatsCountField.requestFocus();
                        return false;
                    }

                    // Seat counts outside 1 to 80 are rejected. The lower bound also keeps out 0,
                    // which renderSeats would show as a bus without seats.
                    if (seatCount < 1 || seatCount > 80) {
                        showWarning("عدد المقاعد يجب أن يكون بين 1 و 80.");
                        seatsCountField.requestFocus();
                        return false;
                    }

                    result.set(new BusFormData(busNumber, driverName, driverPhone, seatCount));
                    return true;
                }
        );

        // A result is returned only when the dialog returns 1. Any other value, such as from
        // cancelling, gives null, which both callers treat as "do nothing".
        return clicked == 1 ? result.get() : null;
    }

    /**
     * Rebuilds currentAssignments for one bus from bus_seats, then redraws the grid. The seat
     * selection is cleared first, so any caller that wants a seat kept must select it again
     * afterwards.
     */
    private void loadSeatAssignments(BusRow bus) {
        currentAssignments.clear();
        clearSeatSelection();

        // A missing bus or one with no seats skips the query, and renderSeats shows the matching
        // empty-state message.
        if (bus == null || bus.getSeatsCount() <= 0) {
            renderSeats(bus);
            return;
        }

        String sql = "SELECT bs.seat_number, s.student_id, s.student_name\n" +
                "FROM bus_seats bs\n" +
                "LEFT JOIN students s ON s.student_id = bs.student_id\n" +
                "WHERE bs.bus_id = ?\n" +
                "ORDER BY bs.seat_number\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, bus.getBusId());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int seatNumber = rs.getInt("seat_number");
                    // getInt returns 0 for SQL NULL, so getObject tells a real id apart from the
                    // NULL the LEFT JOIN gives when the student row no longer exists.
                    Integer studentId = rs.getObject("student_id") == null ? null : rs.getInt("student_id");
                    String studentName = rs.getString("student_name");
                    // Seats whose student cannot be found are left out of the map, so they appear
                    // empty in the grid.
                    if (studentId != null) {
                        currentAssignments.put(seatNumber, new SeatAssignment(seatNumber, studentId, studentName));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر تحميل توزيع المقاعد.");
        }

        // Runs even when the query failed, so the grid still shows every seat, as empty, after the
        // warning.
        renderSeats(bus);
    }

    /**
     * Redraws the seat grid for a bus, four seats per row with the aisle in the middle. The grid
     * children and column constraints are cleared first, so repeated calls do not pile up nodes or
     * columns.
     */
    private void renderSeats(BusRow bus) {
        if (seatGrid == null) return;
        seatGrid.getChildren().clear();
        seatGrid.getColumnConstraints().clear();

        // Scroll positions are reset to the top-left so a newly shown bus starts at seat 1.
        if (seatScrollPane != null) {
            seatScrollPane.setFitToWidth(true);
            seatScrollPane.setHvalue(0);
            seatScrollPane.setVvalue(0);
        }

        if (bus == null || bus.getSeatsCount() <= 0) {
            if (seatEmptyStateLabel != null) {
                seatEmptyStateLabel.setText(bus == null ? "اختر باصاً من القائمة لعرض المقاعد" : "لم يتم تحديد عدد المقاعد لهذا الباص");
                seatEmptyStateLabel.setVisible(true);
                seatEmptyStateLabel.setManaged(true);
            }
            return;
        }

        if (seatEmptyStateLabel != null) {
            seatEmptyStateLabel.setVisible(false);
            seatEmptyStateLabel.setManaged(false);
        }

        // Five equal 20% columns: two seat columns, the aisle as column 2, then two more seat
        // columns. The aisle is set not to grow, while the seat columns grow and fill.
        ColumnConstraints leftOuter = new ColumnConstraints();
        leftOuter.setPercentWidth(20);
        leftOuter.setHgrow(Priority.ALWAYS);
        leftOuter.setFillWidth(true);

        ColumnConstraints leftInner = new ColumnConstraints();
        leftInner.setPercentWidth(20);
        leftInner.setHgrow(Priority.ALWAYS);
        leftInner.setFillWidth(true);

        ColumnConstraints aisle = new ColumnConstraints();
        aisle.setPercentWidth(20);
        aisle.setHgrow(Priority.NEVER);
        aisle.setFillWidth(true);

        ColumnConstraints rightInner = new ColumnConstraints();
        rightInner.setPercentWidth(20);
        rightInner.setHgrow(Priority.ALWAYS);
        rightInner.setFillWidth(true);

        ColumnConstraints rightOuter = new ColumnConstraints();
        rightOuter.setPercentWidth(20);
        rightOuter.setHgrow(Priority.ALWAYS);
        rightOuter.setFillWidth(true);

        seatGrid.getColumnConstraints().addAll(leftOuter, leftInner, aisle, rightInner, rightOuter);

        // Four seats per row: two on each side with the aisle in the middle column.
        int seatCount = bus.getSeatsCount();
        int row = 0;
        // Seat n is placed at row (n-1)/4, and its position in the group of four maps to columns
        // 0, 1, 3 and 4. For 10 seats: row 0 holds 1 to 4, row 1 holds 5 to 8, and row 2 holds 9
        // and 10 with its right-hand cells left empty. The aisle label is still drawn on that last
        // row.
        for (int firstSeat = 1; firstSeat <= seatCount; firstSeat += 4) {
            addSeatIfExists(bus, firstSeat, seatCount, 0, row);
            addSeatIfExists(bus, firstSeat + 1, seatCount, 1, row);

            Label aisleLabel = new Label("│");
            aisleLabel.setMaxWidth(Double.MAX_VALUE);
            aisleLabel.setAlignment(Pos.CENTER);
            aisleLabel.setStyle("-fx-text-fill: #cbd5e1; -fx-font-size: 17px;");
            seatGrid.add(aisleLabel, 2, row);

            addSeatIfExists(bus, firstSeat + 2, seatCount, 3, row);
            addSeatIfExists(bus, firstSeat + 3, seatCount, 4, row);
            row++;
        }

        refreshSeatStyles();
    }

    /**
     * Skips positions past the seat count, so the last row of a bus whose count is not a multiple
     * of four is only partly filled.
     */
    private void addSeatIfExists(BusRow bus, int seatNumber, int seatCount, int column, int row) {
        if (seatNumber > seatCount) return;
        Button button = createSeatButton(bus, seatNumber);
        seatGrid.add(button, column, row);
    }

    /**
     * Builds one seat button labelled with its number and, when occupied, the student name on a
     * second line. The style set here is replaced by refreshSeatStyles when renderSeats finishes.
     */
    private Button createSeatButton(BusRow bus, int seatNumber) {
        SeatAssignment assignment = currentAssignments.get(seatNumber);
        String text;
        if (assignment == null) {
            text = "مقعد " + seatNumber;
        } else {
            text = "مقعد " + seatNumber + "\n" + valueOrDash(assignment.studentName);
        }

        Button button = new Button(text);
        // The seat number stored as user data lets refreshSeatStyles map each button back to its
        // seat without keeping a separate list.
        button.setUserData(seatNumber);
        button.setWrapText(true);
        button.setTextOverrun(OverrunStyle.CLIP);
        button.setAlignment(Pos.CENTER);
        button.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(button, Priority.ALWAYS);
        GridPane.setFillWidth(button, true);
        button.setMinHeight(52);
        button.setPrefHeight(52);
        button.setFocusTraversable(false);

        if (assignment == null) {
            button.setStyle(
                    "-fx-background-color: #ffffff;" +
                            "-fx-background-radius: 12;" +
                            "-fx-border-color: #cbd5e1;" +
                            "-fx-border-radius: 12;" +
                            "-fx-text-fill: #475569;" +
                            "-fx-font-size: 12px;" +
                            "-fx-font-weight: bold;" +
                            "-fx-cursor: hand;"
            );
        } else {
            button.setStyle(
                    "-fx-background-color: #e8f7e8;" +
                            "-fx-background-radius: 12;" +
                            "-fx-border-color: #8bc98b;" +
                            "-fx-border-radius: 12;" +
                            "-fx-text-fill: #183b18;" +
                            "-fx-font-size: 12px;" +
                            "-fx-font-weight: bold;" +
                            "-fx-cursor: hand;"
            );
        }

        // Each lambda captures its own seatNumber, so every button selects the seat it was built
        // for.
        button.setOnAction(e -> selectSeat(seatNumber));
        return button;
    }

    /**
     * Records the picked seat, shows its occupant or the empty text, and restyles every button so
     * only this one looks selected.
     */
    private void selectSeat(int seatNumber) {
        selectedSeatNumber = seatNumber;
        SeatAssignment assignment = currentAssignments.get(seatNumber);

        if (selectedSeatLabel != null) selectedSeatLabel.setText(String.valueOf(seatNumber));
        if (selectedStudentLabel != null) selectedStudentLabel.setText(assignment == null ? "فارغ" : valueOrDash(assignment.studentName));
        if (assignStudentButton != null) assignStudentButton.setDisable(false);
        // Assigning works on empty and occupied seats alike, since an assignment replaces the
        // occupant. Removing is enabled only when the seat has a student.
        if (removeStudentButton != null) removeStudentButton.setDisable(assignment == null);

        refreshSeatStyles();
    }

    /**
     * Restyles every seat button from two facts, selected and occupied, giving four styles. It
     * runs after each render and each selection, so the styles follow the current state.
     */
    private void refreshSeatStyles() {
        if (seatGrid == null) return;
        for (Node node : seatGrid.getChildren()) {
            // The aisle labels share the grid with the buttons and are skipped by this type check.
            // The pattern-matching instanceof binds the button and the seat number directly.
            if (!(node instanceof Button button)) continue;
            if (!(button.getUserData() instanceof Integer seatNumber)) continue;

            SeatAssignment assignment = currentAssignments.get(seatNumber);
            boolean selected = seatNumber == selectedSeatNumber;
            boolean occupied = assignment != null;

            // The branch order covers the four combinations: empty and not selected, occupied and
            // not selected, selected and empty, and then selected and occupied.
            if (!selected && !occupied) {
                button.setStyle(
                        "-fx-background-color: #fff1f2;" +
                                "-fx-background-radius: 12;" +
                                "-fx-border-color: #fecaca;" +
                                "-fx-border-width: 1;" +
                                "-fx-border-radius: 12;" +
                                "-fx-text-fill: #991b1b;" +
                                "-fx-font-size: 12px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-cursor: hand;"
                );
            } else if (!selected) {
                button.setStyle(
                        "-fx-background-color: #e8f7e8;" +
                                "-fx-background-radius: 12;" +
                                "-fx-border-color: #8bc98b;" +
                                "-fx-border-width: 1;" +
                                "-fx-border-radius: 12;" +
                                "-fx-text-fill: #183b18;" +
                                "-fx-font-size: 12px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-cursor: hand;"
                );
            } else if (!occupied) {
                button.setStyle(
                        "-fx-background-color: #dbeafe;" +
                                "-fx-background-radius: 12;" +
                                "-fx-border-color: #3b82f6;" +
                                "-fx-border-width: 2;" +
                                "-fx-border-radius: 12;" +
                                "-fx-text-fill: #1e3a8a;" +
                                "-fx-font-size: 12px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-cursor: hand;"
                );
            } else {
                button.setStyle(
                        "-fx-background-color: #ffffff;" +
                                "-fx-background-radius: 12;" +
                                "-fx-border-color: #cbd5e1;" +
                                "-fx-border-width: 1;" +
                                "-fx-border-radius: 12;" +
                                "-fx-text-fill: #475569;" +
                                "-fx-font-size: 12px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-cursor: hand;"
                );
            }
        }
    }

    /**
     * Resets only the seat-level state and labels. The grid buttons keep their old styles until
     * refreshSeatStyles runs again.
     */
    private void clearSeatSelection() {
        selectedSeatNumber = -1;
        if (selectedSeatLabel != null) selectedSeatLabel.setText("—");
        if (selectedStudentLabel != null) selectedStudentLabel.setText("—");
        if (assignStudentButton != null) assignStudentButton.setDisable(true);
        if (removeStudentButton != null) removeStudentButton.setDisable(true);
    }

    /**
     * Needs both a selected bus and a picked seat before opening the student picker.
     */
    private void assignStudentToSelectedSeat() {
        BusRow bus = getSelectedBus();
        if (bus == null || selectedSeatNumber <= 0) {
            showWarning("اختر مقعداً أولاً.");
            return;
        }

        openStudentAssignmentDialog(bus, selectedSeatNumber);
    }

    /**
     * Opens a three-step picker (class, then section, then student) for one seat and writes the
     * choice on confirmation. When the seat is occupied, the current student's class and section
     * are preselected, which also selects that student.
     */
    private void openStudentAssignmentDialog(BusRow bus, int seatNumber) {
        if (bus == null) return;

        SeatAssignment current = currentAssignments.get(seatNumber);
        // The current occupant's id stays fixed for the whole dialog. It lets that student appear
        // in the list of available students and be preselected.
        Integer currentStudentId = current == null ? null : current.studentId;

        double fixedWidth = 250;

        ComboBox<SafItem> safCombo = createDialogComboBox(fixedWidth);

        ComboBox<FaselItem> faselCombo = createDialogComboBox(fixedWidth);

        ComboBox<StudentItem> studentCombo = createDialogComboBox(fixedWidth);

        safCombo.setPromptText("اختر الصف");
        faselCombo.setPromptText("اختر الفصل");
        studentCombo.setPromptText("اختر الطالب/ة");
        faselCombo.setDisable(true);
        studentCombo.setDisable(true);

        // Each converter supplies the display text for its item type. Conversion back from text
        // returns null, because the lists are only chosen from and never typed into.
        safCombo.setConverter(new StringConverter<>() {
            @Override public String toString(SafItem item) {
                return item == null ? "" : item.safName;
            }

            @Override public SafItem fromString(String string) { return null; }
        });

        faselCombo.setConverter(new StringConverter<>() {
            @Override public String toString(FaselItem item) {
                return item == null ? "" : item.faselName;
            }

            @Override public FaselItem fromString(String string) { return null; }
        });

        studentCombo.setConverter(new StringConverter<>() {
            @Override public String toString(StudentItem item) {
                return item == null ? "" : item.studentName;
            }

            @Override public StudentItem fromString(String string) { return null; }
        });

        safCombo.setItems(FXCollections.observableArrayList(loadSafItems()));

        // Changing the class empties the section and student lists and reloads sections for the
        // new class. The student combo stays disabled until a section is chosen.
        safCombo.valueProperty().addListener((observable, oldSaf, newSaf) -> {
            faselCombo.getSelectionModel().clearSelection();
            faselCombo.getItems().clear();
            studentCombo.getSelectionModel().clearSelection();
            studentCombo.getItems().clear();

            if (newSaf == null) {
                faselCombo.setDisable(true);
                studentCombo.setDisable(true);
                return;
            }

            List<FaselItem> fasels = loadFaselItems(newSaf.safId);
            faselCombo.setItems(FXCollections.observableArrayList(fasels));
            // A class with no sections leaves the section combo disabled, so the dialog cannot go
            // further.
            faselCombo.setDisable(fasels.isEmpty());
            studentCombo.setDisable(true);
        });

        // Changing the section reloads the students who can take this seat, using the class that
        // is currently selected.
        faselCombo.valueProperty().addListener((observable, oldFasel, newFasel) -> {
            studentCombo.getSelectionModel().clearSelection();
            studentCombo.getItems().clear();

            SafItem selectedSaf = safCombo.getValue();
            if (selectedSaf == null || newFasel == null) {
                studentCombo.setDisable(true);
                return;
            }

            List<StudentItem> students = loadStudentsAvailableForSeat(selectedSaf.safId, newFasel.faselId, currentStudentId);
            studentCombo.setItems(FXCollections.observableArrayList(students));
            studentCombo.setDisable(students.isEmpty());

            // Selects the current occupant when they are in the loaded list. The loop runs only
            // when the seat is occupied, and the comparison unboxes currentStudentId.
            if (currentStudentId != null) {
                for (StudentItem student : students) {
                    if (student.studentId == currentStudentId) {
                        studentCombo.getSelectionModel().select(student);
                        break;
                    }
                }
            }
        });

        VBox controls = createDialogBox();
        controls.getChildren().addAll(
                createDialogRow(new Label("الصف:"), safCombo),
                createDialogRow(new Label("الفصل:"), faselCombo),
                createDialogRow(new Label("الطالب/ة:"), studentCombo)
        );

        // Preselect the class and section of the student already sitting on this seat.
        if (currentStudentId != null) {
            // Order matters here: selecting the class runs its listener at once, which fills
            // faselCombo, so the next loop can find the section. Selecting the section then loads
            // the students and selects the occupant.
            StudentLocation location = loadStudentLocation(currentStudentId);
            if (location != null) {
                for (SafItem saf : safCombo.getItems()) {
                    if (saf.safId == location.safId) {
                        safCombo.getSelectionModel().select(saf);
                        break;
                    }
                }
                for (FaselItem fasel : faselCombo.getItems()) {
                    if (fasel.faselId == location.faselId) {
                        faselCombo.getSelectionModel().select(fasel);
                        break;
                    }
                }
            }
        }

        // Holds the chosen student from the confirm callback so it can be read after the dialog
        // closes.
        AtomicReference<StudentItem> selectedStudent = new AtomicReference<>();

        int clicked = getDashboard().showCustomDialog(
                "اختيار طالب للمقعد " + seatNumber + ":",
                controls,
                520,
                0,
                "تعيين",
                "إلغاء",
                () -> {
                    StudentItem student = studentCombo.getValue();
                    // Returning false when no student is picked keeps an empty choice from being
                    // accepted.
                    if (student == null) return false;
                    selectedStudent.set(student);
                    return true;
                }
        );

        // The database is written only when the dialog returns 1 and a student was stored.
        if (clicked == 1 && selectedStudent.get() != null) {
            assignStudentToSeat(bus, seatNumber, selectedStudent.get());
        }
    }

    /**
     * Loads the classes ordered by saf_order. Rows with a null order sort last through the 999999
     * default, with saf_id breaking ties. On failure it returns an empty list after a warning.
     */
    private List<SafItem> loadSafItems() {
        List<SafItem> items = new ArrayList<>();
        String sql = "SELECT saf_id, saf_name\n" +
                "FROM safs\n" +
                "ORDER BY COALESCE(saf_order, 999999), saf_id\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                items.add(new SafItem(rs.getInt("saf_id"), rs.getString("saf_name")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر تحميل الصفوف.");
        }

        return items;
    }

    /**
     * Loads the sections of one class. Section values that are numeric sort by value before the
     * others, and the value is cast to text so that GLOB and COLLATE apply to both stored types.
     */
    private List<FaselItem> loadFaselItems(int safId) {
        List<FaselItem> items = new ArrayList<>();
        String sql = "SELECT fasel_id, fasel_num\n" +
                "FROM fasels\n" +
                "WHERE saf_id = ?\n" +
                "ORDER BY\n" +
                "    CASE\n" +
                "        WHEN CAST(fasel_num AS TEXT) GLOB '[0-9]*'\n" +
                "        THEN CAST(fasel_num AS INTEGER)\n" +
                "        ELSE 999999\n" +
                "    END,\n" +
                "    CAST(fasel_num AS TEXT) COLLATE NOCASE\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, safId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String faselNum = rs.getString("fasel_num");
                    // The label is a fixed prefix word plus the trimmed section value, or the
                    // prefix alone when the value is null or blank.
                    items.add(new FaselItem(rs.getInt("fasel_id"), faselNum == null || faselNum.trim().isEmpty() ? "فصل" : "فصل " + faselNum.trim()));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر تحميل الفصول.");
        }

        return items;
    }

    /**
     * Returns the students of one class and section who hold no seat on any bus, plus the given
     * current occupant. DISTINCT stops a student with several matching student_details rows from
     * appearing more than once.
     */
    private List<StudentItem> loadStudentsAvailableForSeat(int safId, int faselId, Integer currentStudentId) {
        List<StudentItem> students = new ArrayList<>();
        String sql = "SELECT DISTINCT s.student_id, s.student_name\n" +
                "FROM students s\n" +
                "JOIN student_details sd\n" +
                "  ON sd.student_id = s.student_id\n" +
                "WHERE sd.saf_id = ?\n" +
                "  AND sd.fasel_id = ?\n" +
                "  AND (\n" +
                "        s.student_id = ?\n" +
                "        OR NOT EXISTS (\n" +
                "            SELECT 1\n" +
                "            FROM bus_seats bs\n" +
                "            WHERE bs.student_id = s.student_id\n" +
                "        )\n" +
                "  )\n" +
                "ORDER BY s.student_name COLLATE NOCASE\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, safId);
            stmt.setInt(2, faselId);
            // With no current occupant, -1 is bound, so in practice only the "no bus_seats row"
            // condition lets a student through.
            stmt.setInt(3, currentStudentId == null ? -1 : currentStudentId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    students.add(new StudentItem(rs.getInt("student_id"), rs.getString("student_name")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر تحميل قائمة الطلاب.");
        }

        return students;
    }

    /**
     * Returns the class and section from the newest student_details row for the student, taken by
     * highest id. It returns null when there is no such row or the query fails, and the caller
     * then skips preselection.
     */
    private StudentLocation loadStudentLocation(int studentId) {
        String sql = "SELECT saf_id, fasel_id\n" +
                "FROM student_details\n" +
                "WHERE student_id = ?\n" +
                "ORDER BY id DESC\n" +
                "LIMIT 1\n";
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, studentId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new StudentLocation(rs.getInt("saf_id"), rs.getInt("fasel_id"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes one assignment in a single transaction: the student's existing seat on any bus is
     * removed, the seat's current occupant is removed, and the new row is inserted. For example,
     * moving a student from bus 2 seat 5 to bus 1 seat 3, where another student sits, deletes both
     * old rows and inserts one new row, leaving the displaced student without a seat.
     */
    private void assignStudentToSeat(BusRow bus, int seatNumber, StudentItem student) {
        if (bus == null || student == null) return;

        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                // A student may hold only one seat, and a seat only one student.
                try (PreparedStatement deleteStudent = conn.prepareStatement("DELETE FROM bus_seats WHERE student_id = ?")) {
                    deleteStudent.setInt(1, student.studentId);
                    deleteStudent.executeUpdate();
                }

                // Clearing the target seat first means the insert cannot leave two rows for the
                // same seat.
                try (PreparedStatement deleteSeat = conn.prepareStatement("DELETE FROM bus_seats WHERE bus_id = ? AND seat_number = ?")) {
                    deleteSeat.setInt(1, bus.getBusId());
                    deleteSeat.setInt(2, seatNumber);
                    deleteSeat.executeUpdate();
                }

                try (PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO bus_seats (bus_id, seat_number, student_id) VALUES (?, ?, ?)")) {
                    insert.setInt(1, bus.getBusId());
                    insert.setInt(2, seatNumber);
                    insert.setInt(3, student.studentId);
                    insert.executeUpdate();
                }

                conn.commit();
                showInfo("تم تعيين الطالب/ة للمقعد " + seatNumber + ".");
                // Reloading rebuilds the grid from the committed rows and clears the seat
                // selection.
                loadSeatAssignments(bus);
            } catch (SQLException ex) {
                // Any failed step undoes the earlier deletes, so the student keeps their old seat.
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر حفظ توزيع المقعد.");
        }
    }

    /**
     * Removes the occupant of the picked seat after the user confirms, then reloads the seats and
     * selects the same seat again.
     */
    private void removeStudentFromSelectedSeat() {
        BusRow bus = getSelectedBus();
        if (bus == null || selectedSeatNumber <= 0) {
            showWarning("اختر مقعداً أولاً.");
            return;
        }

        SeatAssignment assignment = currentAssignments.get(selectedSeatNumber);
        if (assignment == null) {
            showWarning("هذا المقعد فارغ.");
            return;
        }

        if (!confirm("رسالة تأكيد:", "هل تريد إزالة الطالب/ة \"" + valueOrDash(assignment.studentName) + "\" من المقعد " + selectedSeatNumber + "؟")) {
            return;
        }

        String sql = "DELETE FROM bus_seats WHERE bus_id = ? AND seat_number = ?";
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, bus.getBusId());
            stmt.setInt(2, selectedSeatNumber);
            stmt.executeUpdate();

            // The seat number is saved because loadSeatAssignments calls clearSeatSelection, which
            // resets selectedSeatNumber to -1. Selecting it again shows the seat as empty, with
            // removal disabled.
            int oldSeat = selectedSeatNumber;
            showInfo("تمت إزالة الطالب/ة من المقعد.");
            loadSeatAssignments(bus);
            selectSeat(oldSeat);
        } catch (SQLException e) {
            e.printStackTrace();
            showWarning("تعذر إزالة الطالب/ة من المقعد.");
        }
    }

    /**
     * Returns the largest assigned seat number for the bus. COALESCE turns "no rows" into 0, and 0
     * is also returned when the query fails.
     */
    private int getHighestAssignedSeat(int busId) {
        String sql = "SELECT COALESCE(MAX(seat_number), 0) FROM bus_seats WHERE bus_id = ?";
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, busId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Exports the seat list of the selected bus as a PDF through BusSeatListPdf. It uses the
     * in-memory assignments, enriched with class and section numbers.
     */
    private void printSeatList() {
        BusRow bus = getSelectedBus();
        if (bus == null) {
            showWarning("اختر باصاً من القائمة أولاً.");
            return;
        }

        try {
            BusSeatListPdf.exportToDesktop(
                    bus.getBusNumber(),
                    bus.getDriverName(),
                    bus.getDriverPhone(),
                    bus.getSeatsCount(),
                    getSeatAssignmentsForExport()
            );
            showInfo("تم تصدير قائمة المقاعد على سطح المكتب بنجاح.");
        } catch (Exception e) {
            e.printStackTrace();
            showWarning("تعذر تصدير قائمة المقاعد إلى PDF.");
        }
    }

    /**
     * Builds a right-to-left printable page: a title, the bus and driver details, and a two-column
     * table with a header in row 0 and seat n in row n. Every seat up to the seat count gets a
     * row, with empty seats marked as empty.
     */
    private VBox buildSeatListPrintNode(BusRow bus) {
        VBox page = new VBox(10);
        page.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        page.setPadding(new Insets(24));
        page.setAlignment(Pos.TOP_CENTER);
        page.setPrefWidth(760);

        Label title = new Label("كشف طلاب الباص حسب المقاعد");
        title.setFont(Font.font("System", FontWeight.BOLD, 22));

        Label busInfo = new Label(
                "الباص: " + valueOrDash(bus.getBusNumber()) +
                        "    |    السائق: " + valueOrDash(bus.getDriverName()) +
                        "    |    الجوال: " + valueOrDash(bus.getDriverPhone())
        );
        busInfo.setFont(Font.font("System", FontWeight.BOLD, 13));

        Separator separator = new Separator();

        GridPane table = new GridPane();
        table.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        table.setHgap(0);
        table.setVgap(0);
        table.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints seatCol = new ColumnConstraints();
        seatCol.setPercentWidth(25);
        ColumnConstraints studentCol = new ColumnConstraints();
        studentCol.setPercentWidth(75);
        table.getColumnConstraints().addAll(seatCol, studentCol);

        Label seatHeader = printCell("رقم المقعد", true);
        Label studentHeader = printCell("اسم الطالب/ة", true);
        table.add(seatHeader, 0, 0);
        table.add(studentHeader, 1, 0);

        for (int seat = 1; seat <= bus.getSeatsCount(); seat++) {
            SeatAssignment assignment = currentAssignments.get(seat);
            table.add(printCell(String.valueOf(seat), false), 0, seat);
            table.add(printCell(assignment == null ? "فارغ" : valueOrDash(assignment.studentName), false), 1, seat);
        }

        page.getChildren().addAll(title, busInfo, separator, table);
        return page;
    }

    /**
     * Builds one bordered table cell. Header cells are taller, bold and shaded, and body cells are
     * plain 11-point text.
     */
    private Label printCell(String text, boolean header) {
        Label label = new Label(text);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(header ? 34 : 28);
        label.setPadding(new Insets(4, 8, 4, 8));
        label.setFont(Font.font("System", header ? FontWeight.BOLD : FontWeight.NORMAL, header ? 12 : 11));
        if (header) {
            label.setStyle("-fx-border-color: #777777;-fx-background-color: #eeeeee;-fx-text-fill: #111111;");
        } else {
            label.setStyle("-fx-border-color: #aaaaaa;-fx-text-fill: #111111;");
        }
        return label;
    }

    /**
     * Exports the seat map of the selected bus as a PDF through BusSeatMapPdf. Each occupied seat
     * carries the student's name and the raw class and section text.
     */
    private void printSeatMap() {
        BusRow bus = getSelectedBus();
        if (bus == null) {
            showWarning("اختر باصاً من القائمة أولاً.");
            return;
        }

        try {
            BusSeatMapPdf.exportToDesktop(
                    bus.getBusNumber(),
                    bus.getDriverName(),
                    bus.getDriverPhone(),
                    bus.getSeatsCount(),
                    getSeatAssignmentsForMapExport()
            );
            showInfo("تم تصدير مخطط المقاعد على سطح المكتب بنجاح.");
        } catch (Exception e) {
            e.printStackTrace();
            showWarning("تعذر تصدير مخطط المقاعد إلى PDF.");
        }
    }

    /**
     * Looks up a school name: first from the schools table (lowest school_id with a non-blank
     * name), then from the newest signup row. A fixed default word is returned when neither has a
     * value, there is no connection, or a query fails.
     */
    private String loadSchoolNameForBusMap() {
        String schoolName = null;

        String schoolSql = "SELECT school_name\n" +
                "FROM schools\n" +
                "WHERE school_name IS NOT NULL\n" +
                "  AND TRIM(school_name) <> ''\n" +
                "ORDER BY school_id\n" +
                "LIMIT 1\n";

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) return "المدرسة";

            try (PreparedStatement stmt = conn.prepareStatement(schoolSql);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    schoolName = rs.getString("school_name");
                }
            }

            // Fall back to the school name entered at signup.
            if (schoolName == null || schoolName.trim().isEmpty()) {
                String signupSql = "SELECT schoolName\n" +
                        "FROM signup\n" +
                        "WHERE schoolName IS NOT NULL\n" +
                        "  AND TRIM(schoolName) <> ''\n" +
                        "ORDER BY id DESC\n" +
                        "LIMIT 1\n";

                try (PreparedStatement stmt = conn.prepareStatement(signupSql);
                     ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        schoolName = rs.getString("schoolName");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Both sources already exclude blank names in SQL. This final check also covers a null
        // result from either query.
        return (schoolName == null || schoolName.trim().isEmpty()) ? "المدرسة" : schoolName.trim();
    }

    /**
     * Turns each occupied seat into the text shown on the map: the student name, plus a second
     * line of class and section when at least one is known. For example, a student with class "3"
     * and no section becomes "name\n3 - —". It runs one database query per occupied seat.
     */
    private Map<Integer, String> getSeatAssignmentsForMapExport() {
        Map<Integer, String> assignments = new HashMap<>();

        for (Map.Entry<Integer, SeatAssignment> entry : currentAssignments.entrySet()) {
            SeatAssignment assignment = entry.getValue();
            if (assignment == null) continue;

            StudentAcademicInfo info = loadStudentAcademicInfoForMap(assignment.studentId);
            String studentText = assignment.studentName;

            // StudentAcademicInfo replaces blank values with the dash, so comparing with the dash
            // tests for "unknown".
            if (!"—".equals(info.safNumber) || !"—".equals(info.faselNumber)) {
                studentText += "\n" + info.safNumber + " - " + info.faselNumber;
            }

            assignments.put(entry.getKey(), studentText);
        }

        return assignments;
    }

    /**
     * Reads the class name and section value from the student's newest student_details row as
     * stored, without turning them into numbers. LEFT JOINs keep the row when the class or section
     * record is missing. The fallback is a dash pair.
     */
    private StudentAcademicInfo loadStudentAcademicInfoForMap(int studentId) {
        String sql = "SELECT sf.saf_name, f.fasel_num\n" +
                "FROM student_details sd\n" +
                "LEFT JOIN safs sf ON sf.saf_id = sd.saf_id\n" +
                "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id\n" +
                "WHERE sd.student_id = ?\n" +
                "ORDER BY sd.id DESC\n" +
                "LIMIT 1\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, studentId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new StudentAcademicInfo(rs.getString("saf_name"), rs.getString("fasel_num"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new StudentAcademicInfo("—", "—");
    }

    /**
     * Builds the per-seat data for the list export: student id, name, and class and section turned
     * into numbers by loadStudentAcademicInfo. Empty seats get no entry.
     */
    private Map<Integer, BusSeatListPdf.SeatExportData> getSeatAssignmentsForExport() {
        Map<Integer, BusSeatListPdf.SeatExportData> assignments = new HashMap<>();

        for (Map.Entry<Integer, SeatAssignment> entry : currentAssignments.entrySet()) {
            SeatAssignment assignment = entry.getValue();
            if (assignment == null) continue;

            StudentAcademicInfo info = loadStudentAcademicInfo(assignment.studentId);
            assignments.put(
                    entry.getKey(),
                    new BusSeatListPdf.SeatExportData(
                            assignment.studentId,
                            assignment.studentName,
                            info.safNumber,
                            info.faselNumber
                    )
            );
        }

        return assignments;
    }

    /**
     * Same lookup as loadStudentAcademicInfoForMap, except that both values go through
     * toNumericSchoolLevel, so a class name such as "Grade 10" is exported as "10".
     */
    private StudentAcademicInfo loadStudentAcademicInfo(int studentId) {
        String sql = "SELECT sf.saf_name, f.fasel_num\n" +
                "FROM student_details sd\n" +
                "LEFT JOIN safs sf ON sf.saf_id = sd.saf_id\n" +
                "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id\n" +
                "WHERE sd.student_id = ?\n" +
                "ORDER BY sd.id DESC\n" +
                "LIMIT 1\n";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, studentId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new StudentAcademicInfo(
                            toNumericSchoolLevel(rs.getString("saf_name")),
                            toNumericSchoolLevel(rs.getString("fasel_num"))
                    );
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new StudentAcademicInfo("—", "—");
    }

    // Turns a grade name into its number: first digits found, else the Arabic ordinal word.
    private String toNumericSchoolLevel(String value) {
        // Null and blank input both give the dash used for unknown values elsewhere.
        if (value == null) return "—";

        String s = value.trim();
        if (s.isEmpty()) return "—";

        // The lazy prefix and greedy tail make the match cover the whole string, so it is replaced
        // by the first run of digits. Example: "Grade 10 B" becomes "10". Without any digit there
        // is no match and the text comes back unchanged, so the check below fails.
        String digits = s.replaceAll(".*?(\\d+).*", "$1");
        if (digits.matches("\\d+")) return digits;

        // Alef variants are folded to bare alef and taa marbuta to haa, so spelling variants of
        // the ordinal words match the forms checked below.
        String normalized = s
                .replace("أ", "ا")
                .replace("إ", "ا")
                .replace("آ", "ا")
                .replace("ة", "ه")
                .trim();

        // Compound ordinals are checked before the plain ones they contain.
        if (normalized.contains("الحادي عشر") || normalized.contains("الحادى عشر")) return "11";
        if (normalized.contains("الثاني عشر") || normalized.contains("الثانى عشر")) return "12";

        if (normalized.contains("العاشر")) return "10";
        if (normalized.contains("التاسع")) return "9";
        if (normalized.contains("الثامن")) return "8";
        if (normalized.contains("السابع")) return "7";
        if (normalized.contains("السادس")) return "6";
        if (normalized.contains("الخامس")) return "5";
        if (normalized.contains("الرابع")) return "4";
        if (normalized.contains("الثالث")) return "3";
        // The ten to two checks come after the compound ones, and each word looked for here is not
        // contained in another word of the list checked before it.
        if (normalized.contains("الثاني") || normalized.contains("الثانى")) return "2";
        if (normalized.contains("الاول") || normalized.contains("الاولى") || normalized.contains("الاولي")) return "1";

        // When nothing matches, the trimmed original text is returned instead of the dash, so
        // unfamiliar class names pass through unchanged.
        return s;
    }

    /**
     * Builds a printable map page: a title, the bus details, a strip marking the front with driver
     * and door, and the seats in the same four-across layout as the screen grid.
     */
    private VBox buildSeatMapPrintNode(BusRow bus) {
        VBox page = new VBox(12);
        page.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        page.setPadding(new Insets(22));
        page.setAlignment(Pos.TOP_CENTER);
        page.setPrefWidth(700);

        Label title = new Label("مخطط مقاعد الباص");
        title.setFont(Font.font("System", FontWeight.BOLD, 21));

        Label busInfo = new Label(
                "الباص: " + valueOrDash(bus.getBusNumber()) +
                        "    |    السائق: " + valueOrDash(bus.getDriverName())
        );
        busInfo.setFont(Font.font("System", FontWeight.BOLD, 13));

        // The front strip and the map are forced left-to-right inside a right-to-left page, so
        // column 0 stays on the left and the labels line up with the seat columns below.
        GridPane front = new GridPane();
        front.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        front.setAlignment(Pos.CENTER);
        front.setMaxWidth(560);
        front.setMinHeight(48);
        front.setStyle("-fx-border-color: #666666;-fx-border-radius: 8;-fx-padding: 7;");

        ColumnConstraints frontLeft = new ColumnConstraints();
        frontLeft.setPercentWidth(30);
        ColumnConstraints frontCenter = new ColumnConstraints();
        frontCenter.setPercentWidth(40);
        ColumnConstraints frontRight = new ColumnConstraints();
        frontRight.setPercentWidth(30);
        front.getColumnConstraints().addAll(frontLeft, frontCenter, frontRight);

        Label driver = new Label("السائق");
        driver.setAlignment(Pos.CENTER_LEFT);
        driver.setMaxWidth(Double.MAX_VALUE);
        driver.setFont(Font.font("System", FontWeight.BOLD, 11));

        Label frontTitle = new Label("مقدمة الباص");
        frontTitle.setAlignment(Pos.CENTER);
        frontTitle.setMaxWidth(Double.MAX_VALUE);
        frontTitle.setFont(Font.font("System", FontWeight.BOLD, 12));

        Label door = new Label("الباب");
        door.setAlignment(Pos.CENTER_RIGHT);
        door.setMaxWidth(Double.MAX_VALUE);
        door.setFont(Font.font("System", FontWeight.BOLD, 11));

        front.add(driver, 0, 0);
        front.add(frontTitle, 1, 0);
        front.add(door, 2, 0);

        GridPane map = new GridPane();
        map.setAlignment(Pos.TOP_CENTER);
        map.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        map.setHgap(8);
        map.setVgap(8);
        map.setMaxWidth(580);

        ColumnConstraints c0 = new ColumnConstraints(); c0.setPercentWidth(20);
        ColumnConstraints c1 = new ColumnConstraints(); c1.setPercentWidth(20);
        ColumnConstraints aisle = new ColumnConstraints(); aisle.setPercentWidth(20);
        ColumnConstraints c3 = new ColumnConstraints(); c3.setPercentWidth(20);
        ColumnConstraints c4 = new ColumnConstraints(); c4.setPercentWidth(20);
        map.getColumnConstraints().addAll(c0, c1, aisle, c3, c4);

        int row = 0;
        // Uses the same row and column rule as renderSeats. Seat n goes to row (n-1)/4, and
        // positions past the seat count are left empty.
        for (int firstSeat = 1; firstSeat <= bus.getSeatsCount(); firstSeat += 4) {
            if (firstSeat <= bus.getSeatsCount()) map.add(buildPrintableSeat(firstSeat), 0, row);
            if (firstSeat + 1 <= bus.getSeatsCount()) map.add(buildPrintableSeat(firstSeat + 1), 1, row);

            Label aisleLabel = new Label("│");
            aisleLabel.setAlignment(Pos.CENTER);
            aisleLabel.setMaxWidth(Double.MAX_VALUE);
            map.add(aisleLabel, 2, row);

            if (firstSeat + 2 <= bus.getSeatsCount()) map.add(buildPrintableSeat(firstSeat + 2), 3, row);
            if (firstSeat + 3 <= bus.getSeatsCount()) map.add(buildPrintableSeat(firstSeat + 3), 4, row);
            row++;
        }

        page.getChildren().addAll(title, busInfo, front, map);
        return page;
    }

    /**
     * Builds one seat label as "number - name", or the empty-seat word when the seat is not in
     * currentAssignments.
     */
    private Label buildPrintableSeat(int seatNumber) {
        SeatAssignment assignment = currentAssignments.get(seatNumber);
        String text = seatNumber + " - " + (assignment == null ? "فارغ" : valueOrDash(assignment.studentName));

        Label label = new Label(text);
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(36);
        label.setFont(Font.font("System", FontWeight.BOLD, 10));
        label.setStyle("-fx-border-color: #777777;-fx-border-radius: 6;-fx-padding: 5;-fx-text-fill: #111111;");
        return label;
    }

    /**
     * Detects a uniqueness failure from the message text alone: SQLite reports it as "UNIQUE
     * constraint failed", which contains the word after lowercasing.
     */
    private boolean isUniqueConstraint(SQLException e) {
        String message = e.getMessage();
        return message != null && message.toLowerCase().contains("unique");
    }

    /**
     * Returns null while the root pane is not attached to a scene.
     */
    private Window getOwnerWindow() {
        if (stackPane == null || stackPane.getScene() == null) return null;
        return stackPane.getScene().getWindow();
    }

    /**
     * Throws when no dashboard is active, so the bus and student dialogs cannot open without it.
     * The message helpers below fall back to plain alerts or do nothing instead.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * Success messages go only to the dashboard and are dropped when it is not active.
     */
    private void showInfo(String message) {
        MainDashboardController main = MainDashboardController.getActiveInstance();
        if (main != null) {
            main.showInfoMessage("رسالة تأكيد:", message);
        }
    }

    /**
     * Warnings fall back to a blocking JavaFX alert when no dashboard is active, so errors are
     * still shown.
     */
    private void showWarning(String message) {
        MainDashboardController main = MainDashboardController.getActiveInstance();
        if (main != null) {
            main.showWarningMessage("رسالة تنبيه:", message);
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
            alert.showAndWait();
        }
    }

    /**
     * The dashboard confirm is used when available. Otherwise a Yes/No alert is shown.
     */
    private boolean confirm(String title, String message) {
        MainDashboardController main = MainDashboardController.getActiveInstance();
        if (main != null) {
            return main.showConfirmMessage(title, message);
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        // Closing the alert without a button gives an empty Optional, which is treated as No.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /**
     * Trims the text and turns null or whitespace-only input into an em dash, the same marker
     * StudentAcademicInfo uses for unknown values.
     */
    private String valueOrDash(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value.trim();
    }

    /**
     * Builds a right-to-left text field whose minimum, preferred and maximum widths are all the
     * given width, so every field in a dialog is the same size.
     */
    private TextField createDialogTextField(double fixedWidth) {
        TextField textField = new TextField();
        textField.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        textField.setPrefWidth(fixedWidth);
        textField.setMinWidth(fixedWidth);
        textField.setMaxWidth(fixedWidth);
        textField.setPrefHeight(42);
        textField.setMinHeight(42);
        textField.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 15px; -fx-font-weight: bold;");
        return textField;
    }

    /**
     * Builds a fixed-width, right-to-left combo box whose closed display and list rows both show
     * centered text from comboText. When nothing is selected, the closed display shows the prompt
     * text.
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
                "-fx-font-family: 'Cairo'; "
                        + "-fx-font-size: 15px; "
                        + "-fx-font-weight: bold; "
                        + "-fx-padding: 0 10 0 10; "
                        + "-fx-text-fill: #1f2937; "
                        + "-fx-background-color: #ffffff; "
                        + "-fx-background-radius: 10; "
                        + "-fx-border-color: #d7e3f2; "
                        + "-fx-border-radius: 10;"
        );

        // A custom button cell would otherwise show nothing when empty. Using getPromptText keeps
        // the placeholder visible after the selection is cleared.
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);

                String value = empty || item == null ? comboBox.getPromptText() : comboText(comboBox, item);
                setText(value);
                setAlignment(Pos.CENTER);
                setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                setStyle(
                        "-fx-padding: 0 12 0 12; "
                                + "-fx-alignment: CENTER; "
                                + "-fx-text-alignment: CENTER; "
                                + "-fx-font-family: 'Cairo'; "
                                + "-fx-font-size: 15px; "
                                + "-fx-font-weight: bold; "
                                + "-fx-text-fill: #1f2937; "
                                + "-fx-background-color: transparent;"
                );
            }
        });

        // Empty cells in the popup list are blanked and styled white, so reused cells do not keep
        // old text.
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

                setText(comboText(comboBox, item));
                setAlignment(Pos.CENTER);
                setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                setStyle(
                        "-fx-padding: 10 14 10 14; "
                                + "-fx-alignment: CENTER; "
                                + "-fx-text-alignment: CENTER; "
                                + "-fx-font-family: 'Cairo'; "
                                + "-fx-font-size: 15px; "
                                + "-fx-font-weight: bold; "
                                + "-fx-text-fill: #1f2937; "
                                + "-fx-background-color: #ffffff; "
                                + "-fx-border-width: 0 0 1 0; "
                                + "-fx-border-color: transparent transparent #e5e7eb transparent;"
                );
            }
        });

        // The arrow nodes exist only once the skin is created, so hide them after each skin change.
        comboBox.skinProperty().addListener((observable, oldSkin, newSkin) -> Platform.runLater(() -> hideDialogComboArrow(comboBox)));
        // Also runs once after creation, in case a skin is already in place before the listener
        // sees a change.
        Platform.runLater(() -> hideDialogComboArrow(comboBox));

        return comboBox;
    }

    /**
     * Looks up the arrow nodes in the current skin and takes them out of layout and view. When the
     * skin has not been created yet, lookup returns null and nothing happens.
     */
    private void hideDialogComboArrow(ComboBox<?> comboBox) {
        Node arrowButton = comboBox.lookup(".arrow-button");
        Node arrow = comboBox.lookup(".arrow");

        if (arrowButton != null) {
            arrowButton.setManaged(false);
            arrowButton.setVisible(false);
            arrowButton.setStyle("-fx-padding: 0; -fx-min-width: 0; -fx-pref-width: 0; -fx-max-width: 0; -fx-background-color: transparent;");
        }

        if (arrow != null) {
            arrow.setManaged(false);
            arrow.setVisible(false);
            arrow.setStyle("-fx-padding: 0; -fx-shape: ''; -fx-background-color: transparent;");
        }
    }

    /**
     * Uses the combo's converter for display text and turns a null result into an empty string.
     * Without a converter it falls back to toString.
     */
    private <T> String comboText(ComboBox<T> comboBox, T item) {
        if (item == null) return "";

        StringConverter<T> converter = comboBox.getConverter();
        if (converter != null) {
            String value = converter.toString(item);
            return value == null ? "" : value;
        }

        return String.valueOf(item);
    }

    /**
     * Builds the shared right-to-left container that holds the dialog rows.
     */
    private VBox createDialogBox() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(16, 18, 16, 18));
        box.setAlignment(Pos.CENTER);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 15px; -fx-background-color: transparent;");
        return box;
    }

    /**
     * Builds a centered, bold label for showing a student name. safe turns a null name into empty
     * text.
     */
    private Label createDialogStudentNameLabel(String text) {
        Label label = new Label(safe(text));
        label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setStyle("-fx-font-family: 'Cairo'; "
                + "-fx-font-size: 15px; "
                + "-fx-font-weight: bold; "
                + "-fx-text-fill: #0F4C81; "
                + "-fx-padding: 0 0 8 0;");
        return label;
    }

    /**
     * The fixed 110-pixel label width keeps the fields in every row of a dialog aligned in one
     * column.
     */
    private HBox createDialogRow(Label label, Node field) {
        label.setPrefWidth(110);
        label.setMinWidth(110);
        label.setMaxWidth(110);
        label.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 15px; -fx-font-weight: bold;");

        HBox row = new HBox(10, label, field);
        row.setAlignment(Pos.CENTER);
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return row;
    }

    /**
     * Turns null into an empty string so text fields never receive null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Public entry point to reload the list from outside. Like every reload, it keeps the selected
     * bus when it still exists.
     */
    public void refreshBuses() {
        loadBuses();
    }

    /**
     * Returns null when the table is not injected or no row is selected. Every action in this
     * class checks for null before using the result.
     */
    public BusRow getSelectedBus() {
        return busTable == null ? null : busTable.getSelectionModel().getSelectedItem();
    }

    /**
     * Immutable holder for validated form input, passed from showBusDialog to the INSERT or
     * UPDATE.
     */
    private static class BusFormData {
        private final String busNumber;
        private final String driverName;
        private final String driverPhone;
        private final int seatsCount;

        private BusFormData(String busNumber, String driverName, String driverPhone, int seatsCount) {
            this.busNumber = busNumber;
            this.driverName = driverName;
            this.driverPhone = driverPhone;
            this.seatsCount = seatsCount;
        }
    }

    /**
     * Class option for the picker. A null name is stored as an empty string, so the converter
     * never shows "null".
     */
    private static class SafItem {
        private final int safId;
        private final String safName;

        private SafItem(int safId, String safName) {
            this.safId = safId;
            this.safName = safName == null ? "" : safName;
        }
    }

    /**
     * Section option holding its id and the display label built in loadFaselItems.
     */
    private static class FaselItem {
        private final int faselId;
        private final String faselName;

        private FaselItem(int faselId, String faselName) {
            this.faselId = faselId;
            this.faselName = faselName == null ? "" : faselName;
        }
    }

    /**
     * Class and section ids of a student, used only to preselect the picker combos.
     */
    private static class StudentLocation {
        private final int safId;
        private final int faselId;

        private StudentLocation(int safId, int faselId) {
            this.safId = safId;
            this.faselId = faselId;
        }
    }

    /**
     * Class and section text for exports. Blank or null values become the dash, which the map
     * export uses to decide whether to add the second line.
     */
    private static class StudentAcademicInfo {
        private final String safNumber;
        private final String faselNumber;

        private StudentAcademicInfo(String safNumber, String faselNumber) {
            this.safNumber = safNumber == null || safNumber.trim().isEmpty() ? "—" : safNumber.trim();
            this.faselNumber = faselNumber == null || faselNumber.trim().isEmpty() ? "—" : faselNumber.trim();
        }
    }

    /**
     * Student option in the picker. The id is compared with the current occupant to preselect it.
     */
    private static class StudentItem {
        private final int studentId;
        private final String studentName;

        private StudentItem(int studentId, String studentName) {
            this.studentId = studentId;
            this.studentName = studentName == null ? "" : studentName;
        }
    }

    /**
     * One occupied seat of the selected bus as stored in currentAssignments. A null name becomes
     * an empty string, which valueOrDash later shows as a dash.
     */
    private static class SeatAssignment {
        private final int seatNumber;
        private final int studentId;
        private final String studentName;

        private SeatAssignment(int seatNumber, int studentId, String studentName) {
            this.seatNumber = seatNumber;
            this.studentId = studentId;
            this.studentName = studentName == null ? "" : studentName;
        }
    }

    /**
     * Table row model backed by JavaFX properties, so the table columns can bind to them. Null
     * text from the database is stored as an empty string.
     */
    public static class BusRow {
        private final SimpleIntegerProperty busId;
        private final SimpleStringProperty busNumber;
        private final SimpleStringProperty driverName;
        private final SimpleStringProperty driverPhone;
        private final SimpleIntegerProperty seatsCount;

        public BusRow(int busId, String busNumber, String driverName, String driverPhone, int seatsCount) {
            this.busId = new SimpleIntegerProperty(busId);
            this.busNumber = new SimpleStringProperty(busNumber == null ? "" : busNumber);
            this.driverName = new SimpleStringProperty(driverName == null ? "" : driverName);
            this.driverPhone = new SimpleStringProperty(driverPhone == null ? "" : driverPhone);
            this.seatsCount = new SimpleIntegerProperty(seatsCount);
        }

        public int getBusId() { return busId.get(); }
        public SimpleIntegerProperty busIdProperty() { return busId; }
        public String getBusNumber() { return busNumber.get(); }
        public SimpleStringProperty busNumberProperty() { return busNumber; }
        public String getDriverName() { return driverName.get(); }
        public SimpleStringProperty driverNameProperty() { return driverName; }
        public String getDriverPhone() { return driverPhone.get(); }
        public SimpleStringProperty driverPhoneProperty() { return driverPhone; }
        public int getSeatsCount() { return seatsCount.get(); }
        public SimpleIntegerProperty seatsCountProperty() { return seatsCount; }
    }
}
