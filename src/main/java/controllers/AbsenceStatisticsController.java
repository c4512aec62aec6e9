/*
 * Builds a statistics page over the attendance records in the database: a pie chart of record
 * counts by status, bar charts per saf and per weekday, a list of the five fasels with the most
 * matching records, and two tables of the top 50 students. initialize opens the connection and
 * reads the stage id. It then sets up the date pickers, the search-mode radios and the saf/fasel
 * menus while initializingPage keeps refreshAll from rebuilding, and finally builds the content
 * once. After that, every filter change goes through refreshAll, which reruns all queries and
 * replaces the whole content tree. All queries share appendDateFilter and appendStudentFilters, so
 * the chosen filters apply to every chart and table alike. The date pickers show Hijrah dates, and
 * a context menu exports exportPageRoot, whose node properties carry the current filter values.
 */
package controllers;

import helpers.PdfExportUtil.AbsenceStatisticsPdf;
import helpers.WordExportUtil.AbsenceStatisticsWord;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

import main.SqliteConnection;

public class AbsenceStatisticsController implements Initializable {

    @FXML
    private ScrollPane mainScroll;

    @FXML
    private VBox exportPageRoot;

    @FXML
    private StackPane StatisticsContentPane;

    @FXML
    private RadioButton searchByTermPeriodRadio;

    @FXML
    private RadioButton searchByDateRadio;

    @FXML
    private HBox statisticsTermPeriodSearchBox;

    @FXML
    private HBox statisticsDateSearchBox;

    @FXML
    private ComboBox<String> statisticsTermMenu;

    @FXML
    private ComboBox<String> statisticsPeriodMenu;

    @FXML
    private DatePicker absenceFromDatePicker;

    @FXML
    private DatePicker absenceToDatePicker;

    /**
     * Holds the catch-all entry followed by the saf_name values of the current stage; changing it
     * repopulates absenceFaselMenu and rebuilds the page.
     */
    @FXML
    private ComboBox<String> absenceSafMenu;

    /**
     * Holds the catch-all entry followed by fasel numbers as text; appendStudentFilters parses the
     * chosen text back to an int.
     */
    @FXML
    private ComboBox<String> absenceFaselMenu;

    /**
     * Shared by every query in this controller; it stays null if connecting failed, and
     * buildAnalyticsContent then returns without building anything.
     */
    private Connection conn;
    /**
     * Set by getDataFromCodeTable from the first school row and bound into every safs lookup; it
     * stays 0 when no school row exists or the query fails.
     */
    private int stageId;

    /**
     * Guards installContextMenus so the event filters are added at most once, even if it is called
     * again.
     */
    private boolean contextMenusInstalled = false;
    private ContextMenu statisticsContextMenu;
    /**
     * True while initialize wires the controls; refreshAll returns early until it is cleared, so
     * the setValue calls and setup handlers fired during setup don't each trigger a full rebuild.
     */
    private boolean initializingPage = true;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // On failure the method returns right away, leaving stageId at 0 and the menus and pickers
        // unconfigured; the warning is shown later on the FX thread through the dashboard.
        conn = SqliteConnection.connect();
        if (conn == null) {
            showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
            return;
        }

        // Must run before populateSafMenu, because both the saf list and the fasel list bind
        // stageId into their queries.
        getDataFromCodeTable(conn);
        if (StatisticsContentPane != null) {
            StatisticsContentPane.setId("absenceContentPane");
        }
        // Runs before the first build so that fromDateText and toDateText return the default range
        // and not their fallback bounds.
        setupAbsenceDatePickers();
        setupStatisticsSearchMode();
        populateSafMenu();

        // Clearing the flag just before the single explicit build means that only one full round
        // of queries runs on page load.
        initializingPage = false;
        buildAnalyticsContent();
        installContextMenus();
    }



    /**
     * Shows the export context menu at the pointer on a right-click anywhere over the scroll pane
     * (or over exportPageRoot when the scroll pane isn't injected), and hides it on a left press.
     */
    private void installContextMenus() {
        if (contextMenusInstalled) {
            return;
        }
        // The flag is set before the target check, so a call that finds no target also marks the
        // menus as installed.
        contextMenusInstalled = true;

        statisticsContextMenu = buildContextMenu();
        statisticsContextMenu.setAutoHide(true);

        // Attaching to the outermost container catches requests from every chart and table inside
        // it.
        Node target = mainScroll != null ? mainScroll : exportPageRoot;
        if (target == null) {
            return;
        }

        // An event filter runs in the capturing phase before child nodes handle the request, and
        // consuming the event stops any inner control from showing its own context menu.
        target.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            if (statisticsContextMenu == null) {
                return;
            }

            // Hiding first makes a second right-click move the menu to the new pointer position
            // instead of leaving it where it was.
            statisticsContextMenu.hide();
            statisticsContextMenu.show(target, event.getScreenX(), event.getScreenY());
            event.consume();
        });

        // Only the primary button hides the menu, so the press that belongs to a right-click
        // doesn't close the menu that is about to open.
        target.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (statisticsContextMenu != null && event.getButton() == MouseButton.PRIMARY) {
                statisticsContextMenu.hide();
            }
        });
    }

    private ContextMenu buildContextMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("page-export");

        MenuItem exportPdf = new MenuItem("تصدير ملف بي دي اف");
        exportPdf.setGraphic(fileIcon("PDF", "#dc2626", "#fee2e2", "#fecaca"));
        exportPdf.setOnAction(event -> handleExportPdf(null));

        MenuItem exportWord = new MenuItem("تصدير ملف وورد");
        exportWord.setGraphic(fileIcon("Word", "#2563eb", "#dbeafe", "#bfdbfe"));
        exportWord.setOnAction(event -> handleExportWord(null));

        menu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);
        return menu;
    }

    /**
     * Draws a small text badge as the menu item graphic; the style class depends on whether the
     * text is exactly "PDF", and the colors are passed in inline with !important.
     */
    private Node fileIcon(String text, String textColor, String bgColor, String borderColor) {
        Label l = new Label(text);
        l.getStyleClass().add("export-file-icon");
        l.getStyleClass().add("PDF".equals(text) ? "statistics-file-icon-pdf" : "statistics-file-icon-word");
        l.setMinSize(34, 22);
        l.setPrefSize(34, 22);
        l.setAlignment(Pos.CENTER);
        l.setStyle(
                "-fx-background-color: " + bgColor + " !important; "
                + "-fx-border-color: " + borderColor + " !important; "
                + "-fx-text-fill: " + textColor + " !important;"
        );
        return l;
    }

    /**
     * Fills the term and period menus, hooks both radios to applyStatisticsSearchMode, and applies
     * the current mode once so that only one filter box is visible from the start.
     */
    private void setupStatisticsSearchMode() {
        populateStatisticsTermPeriodMenus();

        if (searchByTermPeriodRadio != null) {
            searchByTermPeriodRadio.setOnAction(event -> applyStatisticsSearchMode());
        }
        if (searchByDateRadio != null) {
            searchByDateRadio.setOnAction(event -> applyStatisticsSearchMode());
        }

        applyStatisticsSearchMode();
    }

    /**
     * Each menu gets the catch-all entry plus two choices; selectedTermOrder and
     * selectedPeriodName translate the chosen entry into query values, and the catch-all maps to
     * "no filter".
     */
    private void populateStatisticsTermPeriodMenus() {
        if (statisticsTermMenu != null) {
            statisticsTermMenu.getItems().setAll("الكل", "الأول", "الثاني");
            statisticsTermMenu.setValue("الكل");
            // setOnAction is installed after setValue, so setting the default value doesn't itself
            // fire a rebuild.
            statisticsTermMenu.setOnAction(event -> refreshAll());
        }
        if (statisticsPeriodMenu != null) {
            statisticsPeriodMenu.getItems().setAll("الكل", "الأولى", "الثانية");
            statisticsPeriodMenu.setValue("الكل");
            statisticsPeriodMenu.setOnAction(event -> refreshAll());
        }
    }

    /**
     * Shows the term/period box or the date box depending on the radio, then rebuilds;
     * appendStatisticsFilter reads the same radio, so the visible box always matches the filter
     * that the queries use.
     */
    private void applyStatisticsSearchMode() {
        // A missing radio counts as term/period mode, the same rule as in isSearchByTermPeriod.
        boolean byTermPeriod = searchByTermPeriodRadio == null || searchByTermPeriodRadio.isSelected();
        setNodeVisible(statisticsTermPeriodSearchBox, byTermPeriod);
        setNodeVisible(statisticsDateSearchBox, !byTermPeriod);
        refreshAll();
    }

    /**
     * Also clears managed so the hidden box takes up no room in its parent's layout.
     */
    private void setNodeVisible(Node node, boolean visible) {
        if (node == null) {
            return;
        }
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Configures both pickers, then sets the range to run from a term start to today, using the
     * start dates of terms 1 and 2 of the first school.
     */
    private void setupAbsenceDatePickers() {
        setupAbsenceDatePicker(absenceFromDatePicker);
        setupAbsenceDatePicker(absenceToDatePicker);

        LocalDate today = LocalDate.now();
        LocalDate firstTermStart = null;
        LocalDate secondTermStart = null;

        // Terms are read only for the school with the lowest school_id; rows with other term_order
        // values are excluded by the IN clause.
        String sql = "SELECT term_order, start_date FROM school_terms "
                + "WHERE school_id = (SELECT school_id FROM schools ORDER BY school_id LIMIT 1) "
                + "AND term_order IN (1,2) ORDER BY term_order";

        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Blank dates are skipped, and a date that LocalDate.parse (ISO yyyy-MM-dd)
                // rejects is ignored, which leaves that term's start as null.
                String startDateText = safe(rs.getString("start_date"));
                if (startDateText.isEmpty()) {
                    continue;
                }

                try {
                    LocalDate startDate = LocalDate.parse(startDateText);
                    if (rs.getInt("term_order") == 1) {
                        firstTermStart = startDate;
                    } else if (rs.getInt("term_order") == 2) {
                        secondTermStart = startDate;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        // Example: if today is in March and term 2 started in January, the range starts in
        // January. If term 2 starts after today, or is missing, term 1's start is used even when
        // it lies in the future. With neither term, both ends are today.
        LocalDate defaultFrom = today;
        if (secondTermStart != null && !secondTermStart.isAfter(today)) {
            defaultFrom = secondTermStart;
        } else if (firstTermStart != null) {
            defaultFrom = firstTermStart;
        }

        if (absenceFromDatePicker != null) {
            absenceFromDatePicker.setValue(defaultFrom);
        }
        if (absenceToDatePicker != null) {
            absenceToDatePicker.setValue(today);
        }
    }

    /**
     * Makes a picker selectable only through its popup, shows its value as a Hijrah date, and
     * gives it custom two-calendar day cells; it skips a null picker.
     */
    private void setupAbsenceDatePicker(DatePicker datePicker) {
        if (datePicker == null) {
            return;
        }

        datePicker.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        datePicker.setEditable(false);
        datePicker.getEditor().setEditable(false);
        datePicker.getEditor().setFocusTraversable(false);
        datePicker.getEditor().setAlignment(Pos.CENTER);
        datePicker.getEditor().setStyle(
                "-fx-background-color: transparent !important; "
                + "-fx-background-radius: 12 0 0 12 !important; "
                + "-fx-border-color: transparent !important; "
                + "-fx-font-size: 14px !important; "
                + "-fx-font-weight: bold !important; "
                + "-fx-text-fill: #1f2937 !important; "
                + "-fx-alignment: CENTER !important;"
        );

        // Consuming every key event on both the editor and the picker blocks typing and keyboard
        // changes, so the value can change only by clicking a day in the popup.
        datePicker.getEditor().addEventFilter(KeyEvent.ANY, event -> event.consume());
        datePicker.addEventFilter(KeyEvent.ANY, event -> event.consume());

        // Formats the value as a zero-padded Hijrah year/month/day; for example, Hijrah year 1446,
        // month 3, day 7 renders as 1446/03/07.
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (date == null) {
                    return "";
                }
                HijrahDate hijrahDate = HijrahDate.from(date);
                return String.format("%04d/%02d/%02d",
                        hijrahDate.get(ChronoField.YEAR),
                        hijrahDate.get(ChronoField.MONTH_OF_YEAR),
                        hijrahDate.get(ChronoField.DAY_OF_MONTH));
            }

            @Override
            public LocalDate fromString(String string) {
                // Returning the current value means any text in the editor is never parsed and can
                // never change the selection.
                return datePicker.getValue();
            }
        });

        // Each cell gets a reference to its own picker so that the selected-day highlight compares
        // against the right value.
        datePicker.setDayCellFactory(picker -> createAbsenceDateCell(datePicker));

        // onAction is installed after this setValue; any later setValue during initialize reaches
        // refreshAll, which returns while initializingPage is still true.
        datePicker.setValue(LocalDate.now());
        datePicker.setOnAction(event -> refreshAll());

        // The popup's nodes exist only after it is shown, so the header is customised one pulse
        // later.
        datePicker.setOnShown(e -> Platform.runLater(() -> customizeAbsenceDatePickerPopup(datePicker)));
        // A new skin replaces the arrow and popup nodes, so the styling is reapplied whenever the
        // skin changes.
        datePicker.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            Platform.runLater(() -> {
                showAbsenceDatePickerArrow(datePicker);
                customizeAbsenceDatePickerPopup(datePicker);
            });
        });
        // On the first call the skin may not exist yet; deferring the lookups to a later pulse
        // gives it time to be created.
        Platform.runLater(() -> {
            showAbsenceDatePickerArrow(datePicker);
            customizeAbsenceDatePickerPopup(datePicker);
        });
    }

    /**
     * Looks up the skin's arrow button and arrow by style class, forces both visible and managed,
     * and gives them fixed inline sizes and colors; lookups that find nothing are skipped.
     */
    private void showAbsenceDatePickerArrow(DatePicker datePicker) {
        if (datePicker == null) {
            return;
        }

        Node arrowButton = datePicker.lookup(".arrow-button");
        Node arrow = datePicker.lookup(".arrow");

        if (arrowButton != null) {
            arrowButton.setManaged(true);
            arrowButton.setVisible(true);
            arrowButton.getStyleClass().add("AbsenceStatisticsController-moved-style-001");
            applyInlineStyle(arrowButton, "AbsenceStatisticsController-moved-style-001");
        }

        if (arrow != null) {
            arrow.setManaged(true);
            arrow.setVisible(true);
            arrow.getStyleClass().add("AbsenceStatisticsController-moved-style-002");
            applyInlineStyle(arrow, "AbsenceStatisticsController-moved-style-002");
        }
    }

    /**
     * Each cell shows the Hijrah day number large in the centre and the Gregorian day number small
     * in the bottom-left corner, stacked in one StackPane used as the graphic.
     */
    private DateCell createAbsenceDateCell(DatePicker ownerPicker) {
        return new DateCell() {
            private final Label hijriDay = new Label();
            private final Label gregorianDay = new Label();
            private final StackPane dayBox = new StackPane();

            {
                hijriDay.setAlignment(Pos.CENTER);
                gregorianDay.setAlignment(Pos.CENTER_LEFT);

                hijriDay.getStyleClass().add("AbsenceStatisticsController-moved-style-003");
                applyInlineStyle(hijriDay, "AbsenceStatisticsController-moved-style-003");
                gregorianDay.getStyleClass().add("AbsenceStatisticsController-moved-style-004");
                applyInlineStyle(gregorianDay, "AbsenceStatisticsController-moved-style-004");

                StackPane.setAlignment(hijriDay, Pos.CENTER);
                StackPane.setAlignment(gregorianDay, Pos.BOTTOM_LEFT);
                StackPane.setMargin(gregorianDay, new Insets(0, 0, 2, 4));

                dayBox.getChildren().addAll(hijriDay, gregorianDay);
                dayBox.setMinSize(42, 34);
                dayBox.setPrefSize(42, 34);

                // GRAPHIC_ONLY stops the cell's own text from being drawn on top of the stacked
                // labels.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                // Selection can change without updateItem running again, so the style classes are
                // recomputed whenever the selected flag flips.
                selectedProperty().addListener((obs, oldValue, newValue) ->
                        updateAbsenceDateCellStyle(this, getItem(), hijriDay, gregorianDay, ownerPicker));
            }

            // Cells are reused when the popup changes month, so every call first clears the text
            // and the "DateCell.secondaryText" property before setting the new content.
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                setText("");
                getProperties().remove("DateCell.secondaryText");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                // An empty cell drops its graphic and every date style class, so a recycled cell
                // keeps no highlight from the date it showed before.
                if (empty || item == null) {
                    setText("");
                    getProperties().remove("DateCell.secondaryText");
                    setGraphic(null);
                    getStyleClass().removeAll(
                            "statistics-date-cell",
                            "statistics-date-cell-hijri-first",
                            "statistics-date-cell-gregorian-first",
                            "statistics-date-cell-dual-first",
                            "statistics-date-cell-today",
                            "statistics-date-cell-selected"
                    );
                    return;
                }

                // The Hijrah day is computed from the same LocalDate as the Gregorian day, so both
                // labels always refer to the same day.
                HijrahDate hijrahDate = HijrahDate.from(item);
                hijriDay.setText(String.valueOf(hijrahDate.get(ChronoField.DAY_OF_MONTH)));
                gregorianDay.setText(String.valueOf(item.getDayOfMonth()));

                setGraphic(dayBox);
                setText("");
                getProperties().remove("DateCell.secondaryText");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                // Styling runs after the graphic is set, and again from the selection listener.
                updateAbsenceDateCellStyle(this, item, hijriDay, gregorianDay, ownerPicker);
            }
        };
    }

    /**
     * Recomputes the date style classes of one cell: a base class, a marker for the first day of a
     * Hijrah month, of a Gregorian month or of both, plus today and selected flags.
     */
    private void updateAbsenceDateCellStyle(DateCell cell,
                                            LocalDate item,
                                            Label hijriDay,
                                            Label gregorianDay,
                                            DatePicker ownerPicker) {
        if (cell == null || item == null) {
            return;
        }

        int hijriDayNumber = HijrahDate.from(item).get(ChronoField.DAY_OF_MONTH);
        int gregorianDayNumber = item.getDayOfMonth();
        // "Selected" means equal to the owning picker's value, not the cell's own selected flag,
        // so the highlight follows the picker value even when the cell's selection state differs.
        boolean selectedDate = ownerPicker != null && ownerPicker.getValue() != null && item.equals(ownerPicker.getValue());
        boolean todayDate = item.equals(LocalDate.now());

        // All six classes are removed before any is re-added, because getStyleClass is a list that
        // would otherwise collect duplicates across updates.
        cell.getStyleClass().removeAll(
                "statistics-date-cell",
                "statistics-date-cell-hijri-first",
                "statistics-date-cell-gregorian-first",
                "statistics-date-cell-dual-first",
                "statistics-date-cell-today",
                "statistics-date-cell-selected"
        );

        cell.getStyleClass().add("statistics-date-cell");

        // Example: when a date is day 1 in both calendars only the combined class is added; the
        // single-calendar checks are skipped by the else chain.
        if (hijriDayNumber == 1 && gregorianDayNumber == 1) {
            cell.getStyleClass().add("statistics-date-cell-dual-first");
        } else if (hijriDayNumber == 1) {
            cell.getStyleClass().add("statistics-date-cell-hijri-first");
        } else if (gregorianDayNumber == 1) {
            cell.getStyleClass().add("statistics-date-cell-gregorian-first");
        }

        if (todayDate) {
            cell.getStyleClass().add("statistics-date-cell-today");
        }

        if (selectedDate) {
            cell.getStyleClass().add("statistics-date-cell-selected");
        }

        // applyInlineStyle skips styles that are already present, so calling this on every update
        // doesn't make the inline style string grow.
        hijriDay.getStyleClass().add("AbsenceStatisticsController-moved-style-005");
        applyInlineStyle(hijriDay, "AbsenceStatisticsController-moved-style-005");
        gregorianDay.getStyleClass().add("AbsenceStatisticsController-moved-style-006");
        applyInlineStyle(gregorianDay, "AbsenceStatisticsController-moved-style-006");
    }

    /**
     * Rewrites the popup header now, and installs one mouse-release and one key-release filter
     * that rewrite it again after each click or key press, since month navigation changes the
     * visible days.
     */
    private void customizeAbsenceDatePickerPopup(DatePicker datePicker) {
        Node popupContent = getAbsenceDatePickerPopupContent(datePicker);
        if (popupContent == null) {
            return;
        }

        updateAbsenceDatePickerPopupHeader(datePicker, popupContent);

        // The marker in the node's properties stops the filters from being added again when this
        // runs on each show or skin change.
        if (!Boolean.TRUE.equals(popupContent.getProperties().get("absencePopupHeaderInstalled"))) {
            popupContent.getProperties().put("absencePopupHeaderInstalled", true);
            popupContent.addEventFilter(MouseEvent.MOUSE_RELEASED,
                    event -> Platform.runLater(() -> updateAbsenceDatePickerPopupHeader(datePicker, popupContent)));
            popupContent.addEventFilter(KeyEvent.KEY_RELEASED,
                    event -> Platform.runLater(() -> updateAbsenceDatePickerPopupHeader(datePicker, popupContent)));
        }
    }

    // Once shown, the popup content may live in a separate popup window.
    private Node getAbsenceDatePickerPopupContent(DatePicker datePicker) {
        // Returns null when there is no picker, no scene or window, or no showing popup, and
        // callers treat null as "nothing to customise".
        if (datePicker == null) {
            return null;
        }

        // The popup is looked for first inside the picker's own subtree.
        Node popupContent = datePicker.lookup(".date-picker-popup");
        if (popupContent != null) {
            return popupContent;
        }

        Scene scene = datePicker.getScene();
        if (scene == null || scene.getWindow() == null) {
            return null;
        }

        // Otherwise it scans the other showing windows and returns the first ".date-picker-popup"
        // found there, skipping the picker's own window.
        for (Window window : Window.getWindows()) {
            if (window == null || !window.isShowing() || window == scene.getWindow()) {
                continue;
            }
            Scene popupScene = window.getScene();
            if (popupScene == null || popupScene.getRoot() == null) {
                continue;
            }
            Node found = popupScene.getRoot().lookup(".date-picker-popup");
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    // Replaces the popup's month/year header with the Hijri month range of the visible days.
    private void updateAbsenceDatePickerPopupHeader(DatePicker datePicker, Node popupContent) {
        // Any missing piece (content, month-year pane or labels) ends the update without change,
        // so an unexpected skin layout leaves the default header in place.
        if (popupContent == null) {
            return;
        }

        Node monthYearPane = popupContent.lookup(".month-year-pane");
        if (monthYearPane == null) {
            return;
        }

        List<Label> headerLabels = new ArrayList<>();
        // The first label found in depth-first order becomes the title, and every other label is
        // cleared and hidden so that only one header line remains.
        collectDirectHeaderLabels(monthYearPane, headerLabels);
        if (headerLabels.isEmpty()) {
            return;
        }

        // The picker value is only a fallback for when no day cells can be read.
        String title = visibleHijriMonthTitle(popupContent, datePicker == null ? null : datePicker.getValue());

        Label mainLabel = headerLabels.get(0);
        mainLabel.setText(title);
        mainLabel.setAlignment(Pos.CENTER);
        // The unbounded max width lets the title fill the header so that center alignment takes
        // effect.
        mainLabel.setMaxWidth(Double.MAX_VALUE);
        mainLabel.getStyleClass().add("AbsenceStatisticsController-moved-style-007");
        applyInlineStyle(mainLabel, "AbsenceStatisticsController-moved-style-007");
        mainLabel.setVisible(true);
        mainLabel.setManaged(true);

        // Hidden labels are also unmanaged, so the navigation arrows keep their places around the
        // one visible title.
        for (int i = 1; i < headerLabels.size(); i++) {
            headerLabels.get(i).setText("");
            headerLabels.get(i).setVisible(false);
            headerLabels.get(i).setManaged(false);
        }
    }

    /**
     * Depth-first walk that collects Labels; it does not descend into a Label, so the text nodes
     * inside a label are never collected.
     */
    private void collectDirectHeaderLabels(Node node, List<Label> labels) {
        if (node == null) {
            return;
        }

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
     * Works out which Gregorian month the popup is showing and returns the Hijrah month range that
     * month spans.
     */
    private String visibleHijriMonthTitle(Node popupContent, LocalDate fallbackDate) {
        List<LocalDate> visibleDates = new ArrayList<>();

        // The popup grid also shows days of the neighbouring months, so all visible cells with a
        // date are gathered first.
        for (Node node : popupContent.lookupAll(".day-cell")) {
            if (node instanceof DateCell) {
                LocalDate date = ((DateCell) node).getItem();
                if (date != null) {
                    visibleDates.add(date);
                }
            }
        }

        // With no readable cells, the title covers only the fallback date (or today), giving a
        // single Hijrah month name.
        if (visibleDates.isEmpty()) {
            return hijriMonthRangeTitle(fallbackDate == null ? LocalDate.now() : fallbackDate,
                    fallbackDate == null ? LocalDate.now() : fallbackDate);
        }

        // The Gregorian month that owns the most visible cells is picked, and a tie keeps the
        // earlier month because the comparison is strict. Example: 3 days of the previous month,
        // 30 of the current one and 9 of the next one give the current month.
        int selectedYear = visibleDates.get(0).getYear();
        int selectedMonth = visibleDates.get(0).getMonthValue();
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

        // first and last are the earliest and latest visible days of the chosen month, which
        // normally means its day 1 and its last day.
        LocalDate first = null;
        LocalDate last = null;

        for (LocalDate date : visibleDates) {
            if (date.getYear() == selectedYear && date.getMonthValue() == selectedMonth) {
                if (first == null || date.isBefore(first)) {
                    first = date;
                }
                if (last == null || date.isAfter(last)) {
                    last = date;
                }
            }
        }

        // This branch covers the case where no visible day matched the chosen month; the whole
        // Gregorian month of the fallback date is used instead.
        if (first == null || last == null) {
            LocalDate base = fallbackDate == null ? LocalDate.now() : fallbackDate;
            first = base.withDayOfMonth(1);
            last = base.withDayOfMonth(base.lengthOfMonth());
        }

        return hijriMonthRangeTitle(first, last);
    }

    /**
     * Example: if both ends fall in the same Hijrah month and year, this gives "name year". If
     * they fall in two months of one year, it gives "name - name year". Across a year boundary,
     * each side carries its own year.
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

        return hijriMonthName(firstMonth) + " " + firstYear
                + " - "
                + hijriMonthName(lastMonth) + " " + lastYear;
    }

    /**
     * Maps Hijrah month numbers 1 to 12 to names in calendar order; any other number gives an
     * empty string.
     */
    private String hijriMonthName(int month) {
        switch (month) {
            case 1:
                return "محرم";
            case 2:
                return "صفر";
            case 3:
                return "ربيع الأول";
            case 4:
                return "ربيع الآخر";
            case 5:
                return "جمادى الأولى";
            case 6:
                return "جمادى الآخرة";
            case 7:
                return "رجب";
            case 8:
                return "شعبان";
            case 9:
                return "رمضان";
            case 10:
                return "شوال";
            case 11:
                return "ذو القعدة";
            case 12:
                return "ذو الحجة";
            default:
                return "";
        }
    }

    /**
     * The list always starts with the catch-all entry, then the safs of the current stage in
     * saf_order, with saf_id breaking ties; on an SQL error only the catch-all remains.
     */
    private void populateSafMenu() {
        if (absenceSafMenu == null) {
            return;
        }

        List<String> items = new ArrayList<>();
        items.add("الكل");

        String sql = "SELECT saf_name FROM safs WHERE stage_id = ? ORDER BY saf_order ASC, saf_id ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(safe(rs.getString("saf_name")));
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        absenceSafMenu.getItems().setAll(items);
        // The value is set before the handler is attached so this default doesn't trigger
        // handleSafSelection.
        absenceSafMenu.setValue("الكل");
        absenceSafMenu.setOnAction(this::handleSafSelection);
        // Resets the fasel list to the catch-all only, matching the catch-all saf.
        populateFaselMenu("الكل");
        // During initialize this call returns at once because initializingPage is still true.
        refreshAll();
    }

    /**
     * Reloads the fasels of the chosen saf first, which also resets the fasel choice to the
     * catch-all, so the rebuild never filters on a fasel number left over from another saf.
     */
    private void handleSafSelection(ActionEvent event) {
        populateFaselMenu(currentSafText());
        refreshAll();
    }

    /**
     * Lists the fasel numbers of the named saf in the current stage; a null, blank or catch-all
     * name gives the catch-all entry alone.
     */
    private void populateFaselMenu(String safName) {
        if (absenceFaselMenu == null) {
            return;
        }

        List<String> items = new ArrayList<>();
        items.add("الكل");

        if (safName == null || safName.trim().isEmpty() || "الكل".equals(safName)) {
            absenceFaselMenu.getItems().setAll(items);
            absenceFaselMenu.setValue("الكل");
            absenceFaselMenu.setOnAction(event -> refreshAll());
            return;
        }

        // Numbers are read as int and shown as text; appendStudentFilters parses them back with
        // Integer.parseInt.
        String sql = "SELECT f.fasel_num FROM fasels f JOIN safs s ON s.saf_id = f.saf_id WHERE s.stage_id = ? AND s.saf_name = ? ORDER BY f.fasel_num ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            ps.setString(2, safName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(String.valueOf(rs.getInt("fasel_num")));
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        absenceFaselMenu.getItems().setAll(items);
        // Each call sets the value before reattaching the handler, so replacing the items never
        // fires a rebuild on its own.
        absenceFaselMenu.setValue("الكل");
        absenceFaselMenu.setOnAction(event -> refreshAll());
    }

    /**
     * Hands exportPageRoot (whose properties were filled by updateExportMetadata during the last
     * build) and the two message callbacks to the PDF exporter.
     */
    @FXML
    private void handleExportPdf(ActionEvent event) {
        AbsenceStatisticsPdf.exportAbsenceStatisticsToDesktop(exportPageRoot, this::showInfoMessage, this::showWarningMessage);
    }

    /**
     * Same as the PDF export, but uses the Word exporter.
     */
    @FXML
    private void handleExportWord(ActionEvent event) {
        AbsenceStatisticsWord.exportAbsenceStatisticsToDesktop(exportPageRoot, this::showInfoMessage, this::showWarningMessage);
    }

    /**
     * The single path through which every filter control rebuilds the page; it does nothing until
     * initialize has cleared initializingPage.
     */
    private void refreshAll() {
        if (initializingPage) {
            return;
        }
        buildAnalyticsContent();
    }

    /**
     * Stores the filters in effect under fixed "absenceStatistics.*" keys on exportPageRoot, so
     * the export handlers receive the same values the charts were built with; null menus fall back
     * to the catch-all.
     */
    private void updateExportMetadata() {
        if (exportPageRoot == null) {
            return;
        }
        exportPageRoot.getProperties().put("absenceStatistics.searchMode", isSearchByTermPeriod() ? "termPeriod" : "date");
        exportPageRoot.getProperties().put("absenceStatistics.term", statisticsTermMenu == null || statisticsTermMenu.getValue() == null ? "الكل" : statisticsTermMenu.getValue());
        exportPageRoot.getProperties().put("absenceStatistics.period", statisticsPeriodMenu == null || statisticsPeriodMenu.getValue() == null ? "الكل" : statisticsPeriodMenu.getValue());
        exportPageRoot.getProperties().put("absenceStatistics.fromDate", fromDateText());
        exportPageRoot.getProperties().put("absenceStatistics.toDate", toDateText());
        exportPageRoot.getProperties().put("absenceStatistics.grade", currentSafText());
        exportPageRoot.getProperties().put("absenceStatistics.class", currentFaselText());
        // The school name is re-queried on every rebuild, and it is an empty string when there is
        // no school row.
        exportPageRoot.getProperties().put("absenceStatistics.schoolName", loadSchoolName());
    }

    /**
     * Reads the name of the school with the lowest school_id, trimmed; it returns "" when there is
     * no row or on an SQL error.
     */
    private String loadSchoolName() {
        String sql = "SELECT school_name FROM schools ORDER BY school_id LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return safe(rs.getString("school_name")).trim();
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return "";
    }

    /**
     * A missing menu or a null value both read as the catch-all, which every filter treats as "no
     * restriction".
     */
    private String currentSafText() {
        return absenceSafMenu == null || absenceSafMenu.getValue() == null ? "الكل" : absenceSafMenu.getValue();
    }

    private String currentFaselText() {
        return absenceFaselMenu == null || absenceFaselMenu.getValue() == null ? "الكل" : absenceFaselMenu.getValue();
    }

    /**
     * A missing date becomes a far-past lower bound, so the BETWEEN clause stays open on that
     * side.
     */
    private String fromDateText() {
        return absenceFromDatePicker == null || absenceFromDatePicker.getValue() == null ? "0000-01-01" : absenceFromDatePicker.getValue().toString();
    }

    /**
     * A missing date becomes a far-future upper bound; both bounds are ISO yyyy-MM-dd text from
     * LocalDate.toString.
     */
    private String toDateText() {
        return absenceToDatePicker == null || absenceToDatePicker.getValue() == null ? "9999-12-31" : absenceToDatePicker.getValue().toString();
    }

    /**
     * Adds the saf and fasel conditions to a query that already joins safs and fasels; each
     * placeholder is added to params in the same order it appears in the SQL, which is the order
     * bind relies on.
     */
    private void appendStudentFilters(StringBuilder sql, List<Object> params) {
        String safName = currentSafText();
        String faselText = currentFaselText();

        if (safName != null && !safName.trim().isEmpty() && !"الكل".equals(safName)) {
            sql.append(" AND s.saf_name = ? ");
            params.add(safName);
        }
        if (faselText != null && !faselText.trim().isEmpty() && !"الكل".equals(faselText)) {
            sql.append(" AND f.fasel_num = ? ");
            // The value is bound as an Integer so that bind uses setInt for the fasel number
            // column.
            params.add(Integer.parseInt(faselText));
        }
    }

    /**
     * Same rule as applyStatisticsSearchMode: with no radio, the term/period mode applies.
     */
    private boolean isSearchByTermPeriod() {
        return searchByTermPeriodRadio == null || searchByTermPeriodRadio.isSelected();
    }

    /**
     * Returns 1 or 2 for the two specific term entries; the catch-all or a null value gives 0,
     * which appendStatisticsFilter treats as "any term".
     */
    private int selectedTermOrder() {
        if (statisticsTermMenu != null && statisticsTermMenu.getValue() != null) {
            switch (statisticsTermMenu.getValue()) {
                case "الأول":
                    return 1;
                case "الثاني":
                    return 2;
            }
        }
        return 0;
    }

    /**
     * Maps the two specific period entries to the longer names matched against period_name; any
     * other entry gives "", which means no period filter.
     */
    private String selectedPeriodName() {
        if (statisticsPeriodMenu != null && statisticsPeriodMenu.getValue() != null) {
            switch (statisticsPeriodMenu.getValue()) {
                case "الأولى":
                    return "الفترة الأولى";
                case "الثانية":
                    return "الفترة الثانية";
            }
        }
        return "";
    }

    /**
     * Date mode adds one inclusive BETWEEN on the given date column with two text params.
     * Term/period mode adds an equality only for the parts that aren't the catch-all, so "all/all"
     * adds nothing and "2/all" adds only term_order = 2.
     */
    private void appendStatisticsFilter(StringBuilder sql, List<Object> params, String dateColumn, String termOrderColumn, String periodNameColumn) {
        if (!isSearchByTermPeriod()) {
            sql.append(" AND ").append(dateColumn).append(" BETWEEN ? AND ? ");
            params.add(fromDateText());
            params.add(toDateText());
            return;
        }

        int termOrder = selectedTermOrder();
        String periodName = selectedPeriodName();

        if (termOrder > 0) {
            sql.append(" AND ").append(termOrderColumn).append(" = ? ");
            params.add(termOrder);
        }
        if (!periodName.isEmpty()) {
            sql.append(" AND ").append(periodNameColumn).append(" = ? ");
            params.add(periodName);
        }
    }

    /**
     * Fixes the term and period columns to those of attendance_records, so every caller must alias
     * that table as ar.
     */
    private void appendDateFilter(StringBuilder sql, List<Object> params, String columnName) {
        appendStatisticsFilter(sql, params, columnName, "ar.term_order", "ar.period_name");
    }

    /**
     * Expects a label in column 1 and a count in column 2; a null label becomes "". On an SQL
     * error it prints the message and returns the rows read so far, usually none.
     */
    private List<PairRow> queryRows(String sql, List<Object> params) {
        List<PairRow> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new PairRow(safe(rs.getString(1)), rs.getInt(2)));
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return rows;
    }

    /**
     * Params are bound by 1-based position: Integer values through setInt, and anything else as
     * its String.valueOf text.
     */
    private void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Integer) {
                ps.setInt(i + 1, (Integer) value);
            } else {
                ps.setString(i + 1, String.valueOf(value));
            }
        }
    }

    /**
     * Counts all records per status (a null status goes under a fixed fallback label), keeps the 8
     * largest groups, and feeds the pie chart.
     */
    private List<PairRow> attendanceByStatus() {
        StringBuilder sql = new StringBuilder("SELECT COALESCE(ar.status,'غير محدد'), COUNT(*) FROM attendance_records ar JOIN student_details sd ON sd.id=ar.student_detail_id LEFT JOIN safs s ON s.saf_id=sd.saf_id LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id WHERE 1=1");
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);
        sql.append(" GROUP BY COALESCE(ar.status,'غير محدد') ORDER BY COUNT(*) DESC LIMIT 8");
        return queryRows(sql.toString(), params);
    }

    /**
     * Counts records whose status contains either of two substrings, grouped by strftime('%w').
     * Only codes 0 to 4 (Sunday to Thursday) pass the WHERE clause, so the fallback branch of the
     * CASE is never reached.
     */
    private List<PairRow> absenceByWeekday() {
        StringBuilder sql = new StringBuilder("SELECT CASE strftime('%w', ar.attendance_date) WHEN '0' THEN 'الأحد' WHEN '1' THEN 'الاثنين' WHEN '2' THEN 'الثلاثاء' WHEN '3' THEN 'الأربعاء' WHEN '4' THEN 'الخميس' ELSE 'غير محدد' END AS day_name, COUNT(*) FROM attendance_records ar JOIN student_details sd ON sd.id=ar.student_detail_id LEFT JOIN safs s ON s.saf_id=sd.saf_id LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id WHERE (COALESCE(ar.status,'') LIKE '%غياب%' OR COALESCE(ar.status,'') LIKE '%غائب%') AND strftime('%w', ar.attendance_date) IN ('0','1','2','3','4')");
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);
        sql.append(" GROUP BY strftime('%w', ar.attendance_date) ORDER BY CASE strftime('%w', ar.attendance_date) WHEN '0' THEN 1 WHEN '1' THEN 2 WHEN '2' THEN 3 WHEN '3' THEN 4 WHEN '4' THEN 5 END");
        // ensureOrderedRows always returns exactly five rows in Sunday-to-Thursday order, so a day
        // with no matching records still gets a zero bar.
        return ensureOrderedRows(queryRows(sql.toString(), params), "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس");
    }

    /**
     * Counts the same substring-matched records per saf, ordered by saf_order and then saf_id.
     */
    private List<PairRow> absenceByGrade() {
        StringBuilder sql = new StringBuilder("SELECT COALESCE(s.saf_name,'غير محدد'), COUNT(*) FROM attendance_records ar JOIN student_details sd ON sd.id=ar.student_detail_id LEFT JOIN safs s ON s.saf_id=sd.saf_id LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id WHERE (COALESCE(ar.status,'') LIKE '%غياب%' OR COALESCE(ar.status,'') LIKE '%غائب%')");
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);
        sql.append(" GROUP BY s.saf_id, s.saf_name, s.saf_order ORDER BY s.saf_order ASC, s.saf_id ASC");

        // When saf labels are known, they define the bars: each listed saf gets a row (zero if it
        // has no records), and query rows whose label isn't listed, such as the fallback for a
        // missing saf, are dropped.
        List<String> orderedGrades = orderedGradeLabels();
        if (orderedGrades.isEmpty()) {
            return queryRows(sql.toString(), params);
        }
        return ensureOrderedRows(queryRows(sql.toString(), params), orderedGrades.toArray(new String[0]));
    }

    /**
     * A specific saf choice gives just that one label. Otherwise the labels are every non-empty
     * saf_name of the stage in saf_order. An SQL error or an empty table gives an empty list, and
     * absenceByGrade then uses the raw query rows.
     */
    private List<String> orderedGradeLabels() {
        List<String> labels = new ArrayList<>();
        String selectedGrade = currentSafText();

        if (selectedGrade != null && !selectedGrade.trim().isEmpty() && !"الكل".equals(selectedGrade)) {
            labels.add(selectedGrade);
            return labels;
        }

        String sql = "SELECT saf_name FROM safs WHERE stage_id = ? ORDER BY saf_order ASC, saf_id ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = safe(rs.getString("saf_name"));
                    if (!name.isEmpty()) {
                        labels.add(name);
                    }
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        return labels;
    }

    // One row per label in the given order; labels without data get zero.
    private List<PairRow> ensureOrderedRows(List<PairRow> rows, String... orderedLabels) {
        // If a label appears in several rows, the first row wins; rows matching no label are
        // dropped. Example: rows [("b", 4)] with labels a, b, c give (a, 0), (b, 4), (c, 0).
        List<PairRow> ordered = new ArrayList<>();
        if (orderedLabels == null) {
            return ordered;
        }

        for (String label : orderedLabels) {
            int value = 0;
            if (rows != null) {
                for (PairRow row : rows) {
                    if (row != null && safe(row.label).equals(label)) {
                        value = row.value;
                        break;
                    }
                }
            }
            ordered.add(new PairRow(label, value));
        }

        return ordered;
    }

    /**
     * Fixes the axis to whole numbers with about five ticks. Example: a max of 17 gives ceil(20.4)
     * = 21, a tick of ceil(21 / 5) = 5 and an upper bound of 25. A max of 0 or 3 gives an upper
     * bound of 5 with ticks of 1.
     */
    private void configureIntegerAxis(NumberAxis yAxis, List<PairRow> rows) {
        int maxValue = 0;
        if (rows != null) {
            for (PairRow row : rows) {
                if (row != null) {
                    maxValue = Math.max(maxValue, row.value);
                }
            }
        }

        // The 20% headroom keeps the tallest bar below the top edge, and the floor of 5 stops
        // small counts from filling the whole height.
        double upperBound = maxValue <= 0 ? 5 : Math.max(5, Math.ceil(maxValue * 1.2));
        double tickUnit = Math.max(1, Math.ceil(upperBound / 5.0));
        // Rounding the upper bound up to a multiple of the tick makes the last grid line sit
        // exactly at the top.
        upperBound = Math.ceil(upperBound / tickUnit) * tickUnit;

        yAxis.setAutoRanging(false);
        yAxis.setLowerBound(0);
        yAxis.setUpperBound(upperBound);
        yAxis.setTickUnit(tickUnit);
        yAxis.setForceZeroInRange(true);
        yAxis.setMinorTickVisible(false);
        // Tick labels are rounded to ints so no decimals show; fromString turns unparsable text
        // into 0.
        yAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number number) {
                return String.valueOf((int) Math.round(number.doubleValue()));
            }

            @Override
            public Number fromString(String string) {
                try {
                    return Integer.parseInt(string);
                } catch (Exception ex) {
                    return 0;
                }
            }
        });
    }

    /**
     * Inline style for one bar node: its fill color, rounded top corners and a shadow; a null node
     * is ignored.
     */
    private void styleRoundedBar(Node node, String color) {
        if (node == null) {
            return;
        }

        node.setStyle(
                "-fx-bar-fill: " + color + ";"
                + "-fx-background-color: " + color + ";"
                + "-fx-background-radius: 14 14 0 0;"
                + "-fx-background-insets: 0;"
                + "-fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);"
        );
    }

    /**
     * Builds the weekday bar chart with one color per bar position, cycling through five colors; a
     * null list gives an empty chart.
     */
    private BarChart<String, Number> weekdayBarChart(List<PairRow> rows) {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        configureIntegerAxis(yAxis, rows);

        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chart.setMinHeight(245);
        chart.setPrefHeight(245);
        chart.setMaxWidth(Double.MAX_VALUE);
        chart.setCategoryGap(8);
        chart.setBarGap(2);
        chart.setAlternativeColumnFillVisible(false);
        chart.setAlternativeRowFillVisible(false);
        chart.setHorizontalGridLinesVisible(true);
        chart.setVerticalGridLinesVisible(true);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        List<PairRow> sourceRows = rows == null ? new ArrayList<>() : rows;
        for (PairRow row : sourceRows) {
            series.getData().add(new XYChart.Data<String, Number>(row.label, row.value));
        }

        // Colors are chosen by bar index modulo 5, so with the usual five weekday rows each day
        // always gets the same color.
        final String[] colors = new String[]{"#ef4444", "#f59e0b", "#8b5cf6", "#06b6d4", "#2563eb"};
        // Hidden until the bars are styled, so default colors never flash.
        chart.setOpacity(0.0);

        for (int i = 0; i < series.getData().size(); i++) {
            final int index = i;
            XYChart.Data<String, Number> item = series.getData().get(i);
            // Bar nodes are created when the series is laid out, so each node is styled as soon as
            // it appears.
            item.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    styleRoundedBar(newNode, colors[index % colors.length]);
                }
            });
        }

        chart.getData().add(series);

        // A pass one pulse later, after forcing CSS and layout, restyles every bar that already
        // has a node and only then makes the chart visible.
        Platform.runLater(() -> {
            chart.applyCss();
            chart.layout();

            Node plotBackground = chart.lookup(".chart-plot-background");
            if (plotBackground != null) {
                plotBackground.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 18;");
            }

            for (int i = 0; i < series.getData().size(); i++) {
                XYChart.Data<String, Number> item = series.getData().get(i);
                styleRoundedBar(item.getNode(), colors[i % colors.length]);
            }

            chart.setOpacity(1.0);
        });

        return chart;
    }

    /**
     * Wraps a single color in an array so every bar gets the same color.
     */
    private BarChart<String, Number> barChart(List<PairRow> rows, String color) {
        return barChart(rows, new String[]{color});
    }

    /**
     * Named entry point for the per-bar palette; bars cycle through the given colors by index.
     */
    private BarChart<String, Number> multiColorBarChart(List<PairRow> rows, String[] colors) {
        return barChart(rows, colors);
    }

    /**
     * Generic bar chart. An empty list draws one placeholder category at 0 so the axes still show,
     * and a null or empty palette falls back to a single color.
     */
    private BarChart<String, Number> barChart(List<PairRow> rows, String[] colors) {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        configureIntegerAxis(yAxis, rows);

        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chart.setMinHeight(245);
        chart.setPrefHeight(245);
        chart.setMaxWidth(Double.MAX_VALUE);
        chart.setCategoryGap(12);
        chart.setBarGap(4);
        chart.setAlternativeColumnFillVisible(false);
        chart.setAlternativeRowFillVisible(false);
        chart.setHorizontalGridLinesVisible(true);
        chart.setVerticalGridLinesVisible(false);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        if (rows.isEmpty()) {
            series.getData().add(new XYChart.Data<>("لا يوجد بيانات", 0));
        } else {
            for (PairRow row : rows) {
                series.getData().add(new XYChart.Data<>(row.label, row.value));
            }
        }

        // With 6 colors and 8 safs, bars 7 and 8 reuse the first two colors, because the index is
        // taken modulo the palette length.
        String[] palette = colors == null || colors.length == 0 ? new String[]{"#14b8a6"} : colors;
        // Hidden until the bars are styled, so default colors never flash.
        chart.setOpacity(0.0);

        for (int i = 0; i < series.getData().size(); i++) {
            final int index = i;
            XYChart.Data<String, Number> item = series.getData().get(i);
            item.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    styleRoundedBar(newNode, palette[index % palette.length]);
                }
            });
        }

        chart.getData().add(series);

        // Same deferred pass as in weekdayBarChart: force CSS and layout, restyle the plot
        // background and the bars, then fade the chart in.
        Platform.runLater(() -> {
            chart.applyCss();
            chart.layout();

            Node plotBackground = chart.lookup(".chart-plot-background");
            if (plotBackground != null) {
                plotBackground.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 18;");
            }

            for (int i = 0; i < series.getData().size(); i++) {
                XYChart.Data<String, Number> item = series.getData().get(i);
                styleRoundedBar(item.getNode(), palette[i % palette.length]);
            }

            chart.setOpacity(1.0);
        });

        return chart;
    }

    /**
     * Wraps content in a card with a title label above it; the content is made to fill the width
     * and to take any extra height in the card.
     */
    private VBox section(String title, Node content) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(14));
        box.getStyleClass().add("statistics-controller-card");
        applyInlineStyle(box, "statistics-controller-card");
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);

        if (content instanceof Region) {
            ((Region) content).setMaxWidth(Double.MAX_VALUE);
        }
        VBox.setVgrow(content, Priority.ALWAYS);
        box.setAlignment(Pos.TOP_LEFT);

        Label label = new Label(title);
        label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER_LEFT);
        label.getStyleClass().add("statistics-controller-title");
        applyInlineStyle(label, "statistics-controller-title");

        box.getChildren().addAll(label, content);
        return box;
    }

    /**
     * Pie chart with one slice per status row, labelled with its count in parentheses. An empty
     * list gives a single placeholder slice of weight 1, so the chart still draws a full circle.
     */
    private PieChart pieChart(List<PairRow> rows) {
        ObservableList<PieChart.Data> data = FXCollections.observableArrayList();

        if (rows.isEmpty()) {
            data.add(new PieChart.Data("لا يوجد بيانات", 1));
        } else {
            for (PairRow row : rows) {
                // Slice colors come from pieColorForIndex on the row, while the legend colors come
                // from the legend text; both resolve through absenceStatusColor substring checks,
                // so the appended count doesn't change the color.
                data.add(new PieChart.Data(row.label + " (" + row.value + ")", row.value));
            }
        }

        PieChart chart = new PieChart(data);
        chart.setLegendVisible(true);
        chart.setLabelsVisible(false);
        chart.setClockwise(false);
        chart.setStartAngle(90);
        chart.setMinHeight(245);
        chart.setPrefHeight(245);
        chart.setMaxWidth(Double.MAX_VALUE);
        chart.getStyleClass().add("AbsenceStatisticsController-moved-style-015");
        applyInlineStyle(chart, "AbsenceStatisticsController-moved-style-015");
        // The chart starts transparent until the deferred color pass, so the default palette never
        // shows.
        chart.setOpacity(0.0);

        for (int i = 0; i < data.size(); i++) {
            final int index = i;
            PieChart.Data item = data.get(i);
            // Styling a slice when its node appears also schedules a legend restyle, because the
            // legend symbols are built separately from the slices.
            item.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    stylePieSlice(newNode, pieColorForIndex(rows, index));
                    Platform.runLater(() -> stylePieLegend(chart));
                }
            });
        }

        Platform.runLater(() -> {
            applyPieChartColors(chart, rows);
            chart.setOpacity(1.0);
        });

        // Each width change schedules a full recolor for the next pulse.
        chart.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            Platform.runLater(() -> applyPieChartColors(chart, rows));
        });

        return chart;
    }

    /**
     * Forces CSS and layout so the slice nodes exist, colors each slice by its row index, then
     * restyles the legend symbols.
     */
    private void applyPieChartColors(PieChart chart, List<PairRow> rows) {
        if (chart == null) {
            return;
        }

        chart.applyCss();
        chart.layout();

        ObservableList<PieChart.Data> data = chart.getData();
        for (int i = 0; i < data.size(); i++) {
            Node slice = data.get(i).getNode();
            if (slice != null) {
                stylePieSlice(slice, pieColorForIndex(rows, i));
            }
        }

        stylePieLegend(chart);
    }

    /**
     * The placeholder slice (no rows) and any index beyond the rows get a neutral grey.
     */
    private String pieColorForIndex(List<PairRow> rows, int index) {
        if (rows == null || rows.isEmpty() || index < 0 || index >= rows.size()) {
            return "#cbd5e1";
        }
        return absenceStatusColor(rows.get(index).label);
    }

    /**
     * Sets both -fx-pie-color and the background color with !important, plus a white border and a
     * shadow, on one slice node.
     */
    private void stylePieSlice(Node slice, String color) {
        if (slice == null) {
            return;
        }

        slice.setStyle(
                "-fx-pie-color: " + color + " !important;"
                + "-fx-background-color: " + color + " !important;"
                + "-fx-border-color: white !important;"
                + "-fx-border-width: 2 !important;"
                + "-fx-effect: dropshadow(gaussian, rgba(15,23,42,0.12), 10, 0.18, 0, 3);"
        );
    }

    /**
     * Finds the legend items by style class and colors each item's symbol from its text; items
     * that aren't Labels, or that have no graphic, are skipped.
     */
    private void stylePieLegend(PieChart chart) {
        if (chart == null) {
            return;
        }

        for (Node legendNode : chart.lookupAll(".chart-legend-item")) {
            if (!(legendNode instanceof Label)) {
                continue;
            }

            Label legendItem = (Label) legendNode;
            Node symbol = legendItem.getGraphic();
            if (symbol == null) {
                continue;
            }

            // The placeholder text gets the same grey as the placeholder slice, so the slice and
            // its legend symbol match.
            String color = "لا يوجد بيانات".equals(legendItem.getText()) ? "#cbd5e1" : absenceStatusColor(legendItem.getText());
            symbol.setStyle(
                    "-fx-background-color: " + color + " !important;"
                    + "-fx-background-insets: 0 !important;"
                    + "-fx-background-radius: 3 !important;"
            );
        }
    }

    /**
     * The status phrases are checked in a fixed order and the first one contained in the trimmed
     * text decides the color; text containing none of them gets the fallback slate color.
     */
    private String absenceStatusColor(String status) {
        String value = safe(status).trim();

        if (value.contains("بدون عذر")) {
            return "#f26a2e";
        }
        if (value.contains("تأخر")) {
            return "#f5a623";
        }
        if (value.contains("خروج مبكر")) {
            return "#4caf50";
        }
        if (value.contains("بعذر")) {
            return "#36a9c6";
        }

        return "#64748b";
    }

    /**
     * Counts the same substring-matched records per saf and fasel pair. The label joins both with
     * " / ", using fixed fallbacks when either is missing.
     */
    private List<PairRow> mostAbsentClasses() {
        StringBuilder sql = new StringBuilder("SELECT COALESCE(s.saf_name,'غير محدد') || ' / ' || COALESCE(f.fasel_num,'-'), COUNT(*) FROM attendance_records ar JOIN student_details sd ON sd.id=ar.student_detail_id LEFT JOIN safs s ON s.saf_id=sd.saf_id LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id WHERE 1=1 AND (COALESCE(ar.status,'') LIKE '%غياب%' OR COALESCE(ar.status,'') LIKE '%غائب%')");
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);
        // Ties on count fall back to saf_order and then fasel number, and only the top 5 pairs are
        // kept.
        sql.append(" GROUP BY s.saf_name, f.fasel_num ORDER BY COUNT(*) DESC, s.saf_order ASC, f.fasel_num ASC LIMIT 5");
        return queryRows(sql.toString(), params);
    }

    /**
     * Card that lists each top fasel as its count, a proportional bar and its name, or a single
     * "no data" line when the list is empty.
     */
    private VBox absentClassesCard() {
        List<PairRow> rows = mostAbsentClasses();
        VBox box = new VBox(9);
        box.setPadding(new Insets(14));
        box.getStyleClass().add("statistics-controller-card");
        applyInlineStyle(box, "statistics-controller-card");
        box.setMaxWidth(Double.MAX_VALUE);

        Label title = new Label("الفصول الأكثر غيابًا");
        title.getStyleClass().add("statistics-controller-title");
        applyInlineStyle(title, "statistics-controller-title");
        box.getChildren().add(title);

        if (rows.isEmpty()) {
            Label empty = new Label("لا يوجد بيانات");
            empty.getStyleClass().add("statistics-controller-sub");
            applyInlineStyle(empty, "statistics-controller-sub");
            box.getChildren().add(empty);
            return box;
        }

        // Starting at 1 keeps the divisor above zero; a value of 0 gives an empty bar instead of a
        // division error.
        int max = 1;
        for (PairRow item : rows) {
            max = Math.max(max, item.value);
        }

        for (PairRow item : rows) {
            HBox row = new HBox(8);
            row.setAlignment(Pos.CENTER_RIGHT);

            Label value = new Label(String.valueOf(item.value));
            value.setAlignment(Pos.CENTER);
            value.setMinWidth(42);
            value.getStyleClass().add("statistics-class-value-absence");
            applyInlineStyle(value, "statistics-class-value-absence");

            // Bars are relative to the largest count: for counts 10 and 5, the bars are 1.0 and
            // 0.5.
            ProgressBar bar = new ProgressBar((double) item.value / max);
            bar.setPrefHeight(10);
            bar.setMaxWidth(Double.MAX_VALUE);
            bar.getStyleClass().add("statistics-class-bar-absence");
            applyInlineStyle(bar, "statistics-class-bar-absence");

            // Names longer than 24 characters are cut and given an ellipsis, so the fixed minimum
            // width still fits.
            Label name = new Label(shortText(item.label, 24));
            name.setMinWidth(125);
            name.getStyleClass().add("AbsenceStatisticsController-moved-style-016");
            applyInlineStyle(name, "AbsenceStatisticsController-moved-style-016");

            HBox.setHgrow(bar, Priority.ALWAYS);
            row.getChildren().addAll(value, bar, name);
            box.getChildren().add(row);
        }

        return box;
    }

    /**
     * Immutable row for the absence table; PropertyValueFactory reads its getters by name, so each
     * getter name must match the property string given to addColumn.
     */
    public static class AbsenceStudentRow {
        private final String studentName;
        private final String safName;
        private final String faselNum;
        private final String excusedAbsenceCount;
        private final String unexcusedAbsenceCount;

        public AbsenceStudentRow(String studentName, String safName, String faselNum,
                                 int excusedAbsenceCount, int unexcusedAbsenceCount) {
            this.studentName = studentName;
            this.safName = safName;
            this.faselNum = faselNum;
            // Counts are stored as text so that every column can share the String cell type.
            this.excusedAbsenceCount = String.valueOf(excusedAbsenceCount);
            this.unexcusedAbsenceCount = String.valueOf(unexcusedAbsenceCount);
        }

        public String getStudentName() {
            return studentName;
        }

        public String getSafName() {
            return safName;
        }

        public String getFaselNum() {
            return faselNum;
        }

        public String getExcusedAbsenceCount() {
            return excusedAbsenceCount;
        }

        public String getUnexcusedAbsenceCount() {
            return unexcusedAbsenceCount;
        }
    }

    /**
     * Immutable row for the late/early table, laid out like AbsenceStudentRow with two count
     * columns.
     */
    public static class LateEarlyStudentRow {
        private final String studentName;
        private final String safName;
        private final String faselNum;
        private final String lateCount;
        private final String earlyExitCount;

        public LateEarlyStudentRow(String studentName, String safName, String faselNum, int lateCount, int earlyExitCount) {
            this.studentName = studentName;
            this.safName = safName;
            this.faselNum = faselNum;
            this.lateCount = String.valueOf(lateCount);
            this.earlyExitCount = String.valueOf(earlyExitCount);
        }

        public String getStudentName() {
            return studentName;
        }

        public String getSafName() {
            return safName;
        }

        public String getFaselNum() {
            return faselNum;
        }

        public String getLateCount() {
            return lateCount;
        }

        public String getEarlyExitCount() {
            return earlyExitCount;
        }
    }

    /**
     * Builds up to 50 rows, one per student_details id, with separate counts for the two exact
     * status values; rows are ordered by the total of both counts and then by name.
     */
    private ObservableList<AbsenceStudentRow> absenceStudentRows() {
        ObservableList<AbsenceStudentRow> list = FXCollections.observableArrayList();
        StringBuilder sql = new StringBuilder(
                "SELECT st.student_name, COALESCE(s.saf_name,''), COALESCE(f.fasel_num,''), "
                        + "SUM(CASE WHEN ar.status = 'غياب بعذر' THEN 1 ELSE 0 END) AS excused_absence_count, "
                        + "SUM(CASE WHEN ar.status = 'غياب بدون عذر' THEN 1 ELSE 0 END) AS unexcused_absence_count "
                        + "FROM attendance_records ar JOIN student_details sd ON sd.id = ar.student_detail_id "
                        + "JOIN students st ON st.student_id = sd.student_id "
                        + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                        + "WHERE ar.status IN ('غياب بعذر', 'غياب بدون عذر')"
        );

        List<Object> params = new ArrayList<>();
        // Filters are added before GROUP BY, so the date/term filter and the saf/fasel filter
        // restrict the records before they are counted.
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);

        sql.append(" GROUP BY sd.id, st.student_name, s.saf_name, f.fasel_num ")
                .append("ORDER BY (excused_absence_count + unexcused_absence_count) DESC, st.student_name ASC LIMIT 50");

        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The counts are read by their SQL aliases, while the name, saf and fasel are
                    // read by position (1 to 3); a missing saf or fasel arrives as "" because of
                    // COALESCE.
                    int excusedAbsenceCount = rs.getInt("excused_absence_count");
                    int unexcusedAbsenceCount = rs.getInt("unexcused_absence_count");
                    list.add(new AbsenceStudentRow(
                            rs.getString(1),
                            rs.getString(2),
                            rs.getString(3),
                            excusedAbsenceCount,
                            unexcusedAbsenceCount
                    ));
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        return list;
    }

    /**
     * Same shape as absenceStudentRows; the first count matches any of four spelling variants of
     * one status, and the second matches one exact value.
     */
    private ObservableList<LateEarlyStudentRow> lateEarlyStudentRows() {
        ObservableList<LateEarlyStudentRow> list = FXCollections.observableArrayList();
        StringBuilder sql = new StringBuilder(
                "SELECT st.student_name, COALESCE(s.saf_name,''), COALESCE(f.fasel_num,''), "
                        + "SUM(CASE WHEN ar.status IN ('متأخر', 'متاخر', 'تأخر', 'تاخر') THEN 1 ELSE 0 END) AS late_count, "
                        + "SUM(CASE WHEN ar.status = 'خروج مبكر' THEN 1 ELSE 0 END) AS early_exit_count "
                        + "FROM attendance_records ar JOIN student_details sd ON sd.id = ar.student_detail_id "
                        + "JOIN students st ON st.student_id = sd.student_id "
                        + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                        + "WHERE ar.status IN ('متأخر', 'متاخر', 'تأخر', 'تاخر', 'خروج مبكر')"
        );

        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);

        // The top 50 students by the sum of both counts, with name order breaking ties.
        sql.append(" GROUP BY sd.id, st.student_name, s.saf_name, f.fasel_num ")
                .append("ORDER BY (late_count + early_exit_count) DESC, st.student_name ASC LIMIT 50");

        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new LateEarlyStudentRow(
                            rs.getString(1),
                            rs.getString(2),
                            rs.getString(3),
                            rs.getInt("late_count"),
                            rs.getInt("early_exit_count")
                    ));
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        return list;
    }

    /**
     * Table with a row-number column and five property columns; the placeholder text shows when
     * the query returns no rows.
     */
    private TableView<LateEarlyStudentRow> lateEarlyStudentsTable() {
        TableView<LateEarlyStudentRow> table = new TableView<>();
        table.setItems(lateEarlyStudentRows());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("لا توجد سجلات تأخر أو خروج مبكر ضمن نطاق البحث"));
        table.getStyleClass().add("AbsenceStatisticsController-moved-style-017");
        applyInlineStyle(table, "AbsenceStatisticsController-moved-style-017");

        TableColumn<LateEarlyStudentRow, String> numberCol = new TableColumn<>("الرقم");
        // The row number is the item's position plus 1. The rows don't override equals, so indexOf
        // finds the exact instance, and each cell does a linear search over at most 50 rows.
        numberCol.setCellValueFactory(cellData -> new SimpleStringProperty(
                String.valueOf(table.getItems().indexOf(cellData.getValue()) + 1)
        ));
        numberCol.setPrefWidth(55);
        numberCol.setStyle("-fx-alignment: CENTER;");
        table.getColumns().add(numberCol);

        // The property names passed here must match the LateEarlyStudentRow getters, or
        // PropertyValueFactory leaves those cells empty.
        addLateEarlyNameColumn(table, "اسم الطالب/ة", "studentName", 230);
        addLateEarlyColumn(table, "الصف", "safName", 140);
        addLateEarlyColumn(table, "الفصل", "faselNum", 75);
        addLateEarlyColumn(table, "التأخر", "lateCount", 110);
        addLateEarlyColumn(table, "الخروج المبكر", "earlyExitCount", 130);

        return table;
    }

    /**
     * Adds a centered text column bound by property name.
     */
    private void addLateEarlyColumn(TableView<LateEarlyStudentRow> table, String title, String prop, double width) {
        TableColumn<LateEarlyStudentRow, String> c = new TableColumn<>(title);
        c.setCellValueFactory(new PropertyValueFactory<>(prop));
        c.setPrefWidth(width);
        c.getStyleClass().add("AbsenceStatisticsController-moved-style-019");
        applyInlineStyle(c, "AbsenceStatisticsController-moved-style-019");
        table.getColumns().add(c);
    }

    /**
     * Like addLateEarlyColumn, but the custom cell lays out names right to left and aligned to the
     * left, and clears text and graphic on empty rows so recycled cells don't show old names.
     */
    private void addLateEarlyNameColumn(TableView<LateEarlyStudentRow> table, String title, String prop, double width) {
        TableColumn<LateEarlyStudentRow, String> c = new TableColumn<>(title);
        c.setCellValueFactory(new PropertyValueFactory<>(prop));
        c.setPrefWidth(width);
        c.getStyleClass().add("AbsenceStatisticsController-moved-style-019");
        applyInlineStyle(c, "AbsenceStatisticsController-moved-style-019");

        c.setCellFactory(col -> new TableCell<LateEarlyStudentRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setGraphic(null);
                    setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    setStyle("-fx-alignment: CENTER-LEFT;-fx-text-alignment: LEFT;");
                }
            }
        });

        table.getColumns().add(c);
    }

    /**
     * Table for the absence rows, built like lateEarlyStudentsTable, with two absence count
     * columns instead.
     */
    private TableView<AbsenceStudentRow> absenceStudentsTable() {
        TableView<AbsenceStudentRow> table = new TableView<>();
        table.setItems(absenceStudentRows());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("لا توجد سجلات غياب ضمن نطاق البحث"));
        table.getStyleClass().add("AbsenceStatisticsController-moved-style-017");
        applyInlineStyle(table, "AbsenceStatisticsController-moved-style-017");

        TableColumn<AbsenceStudentRow, String> numberCol = new TableColumn<>("الرقم");
        // Same numbering rule as the late/early table: position in the item list plus 1.
        numberCol.setCellValueFactory(cellData -> new SimpleStringProperty(
                String.valueOf(table.getItems().indexOf(cellData.getValue()) + 1)
        ));
        numberCol.setPrefWidth(55);
        numberCol.setStyle("-fx-alignment: CENTER;");
        table.getColumns().add(numberCol);

        // The property names must match the AbsenceStudentRow getters.
        addNameColumn(table, "اسم الطالب/ة", "studentName", 230);
        addColumn(table, "الصف", "safName", 150);
        addColumn(table, "الفصل", "faselNum", 70);
        addColumn(table, "غياب بعذر", "excusedAbsenceCount", 110);
        addColumn(table, "غياب بدون عذر", "unexcusedAbsenceCount", 130);

        return table;
    }

    /**
     * Adds a centered text column bound by property name.
     */
    private void addColumn(TableView<AbsenceStudentRow> table, String title, String prop, double width) {
        TableColumn<AbsenceStudentRow, String> c = new TableColumn<>(title);
        c.setCellValueFactory(new PropertyValueFactory<>(prop));
        c.setPrefWidth(width);
        c.getStyleClass().add("AbsenceStatisticsController-moved-style-019");
        applyInlineStyle(c, "AbsenceStatisticsController-moved-style-019");
        table.getColumns().add(c);
    }

    /**
     * Name column with the same right-to-left, left-aligned cell as addLateEarlyNameColumn.
     */
    private void addNameColumn(TableView<AbsenceStudentRow> table, String title, String prop, double width) {
        TableColumn<AbsenceStudentRow, String> c = new TableColumn<>(title);
        c.setCellValueFactory(new PropertyValueFactory<>(prop));
        c.setPrefWidth(width);
        c.getStyleClass().add("AbsenceStatisticsController-moved-style-019");
        applyInlineStyle(c, "AbsenceStatisticsController-moved-style-019");

        c.setCellFactory(col -> new TableCell<AbsenceStudentRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setGraphic(null);
                    setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    setStyle("-fx-alignment: CENTER-LEFT;-fx-text-alignment: LEFT;");
                }
            }
        });

        table.getColumns().add(c);
    }

    /**
     * Example: with max 24, a 30-character label becomes its first 24 characters followed by an
     * ellipsis; null gives "".
     */
    private String shortText(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Reads stage_id from the school with the lowest school_id into the field, after first
     * resetting it to 0, so a missing row or an SQL error leaves 0.
     */
    private void getDataFromCodeTable(Connection conn) {
        stageId = 0;

        String sql = "SELECT stage_id FROM schools ORDER BY school_id ASC LIMIT 1";
        try (PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                stageId = rs.getInt("stage_id");
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Turns null into "" and trims, so results can be compared with equals and isEmpty without
     * null checks.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Throws IllegalStateException when no dashboard instance is active; since the callers run it
     * inside runLater, the exception is raised on the FX thread and not at the call site.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * Posts the message to the FX thread through the active dashboard, so it is safe to pass as a
     * callback to the exporters.
     */
    private void showInfoMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

    /**
     * Two equal 50% columns; with RIGHT_TO_LEFT orientation, column 0 (rightNode) is drawn on the
     * right.
     */
    private GridPane twoColumnRow(Node rightNode, Node leftNode) {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setAlignment(Pos.CENTER);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth(50);
        rightColumn.setHgrow(Priority.ALWAYS);

        ColumnConstraints leftColumn = new ColumnConstraints();
        leftColumn.setPercentWidth(50);
        leftColumn.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(rightColumn, leftColumn);
        makeFullWidth(rightNode);
        makeFullWidth(leftNode);
        grid.add(rightNode, 0, 0);
        grid.add(leftNode, 1, 0);
        return grid;
    }

    /**
     * Lets a Region stretch to the full width of its grid cell; nodes that aren't Regions are left
     * as they are.
     */
    private void makeFullWidth(Node node) {
        if (node instanceof Region) {
            Region region = (Region) node;
            region.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(region, Priority.ALWAYS);
        }
    }

    /**
     * Rebuilds the whole page from scratch. It refreshes the export metadata, runs every query
     * through the chart and table builders, and swaps the new tree into the content pane,
     * replacing the old one.
     */
    private void buildAnalyticsContent() {
        if (StatisticsContentPane == null || conn == null) {
            return;
        }

        VBox root = new VBox(12);
        root.setPadding(new Insets(14));
        root.getStyleClass().add("statistics-controller-root-bg");
        applyInlineStyle(root, "statistics-controller-root-bg");
        root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        root.setMaxWidth(Double.MAX_VALUE);

        // Runs before the queries so the stored export filters are the same ones that the new
        // content reflects.
        updateExportMetadata();

        // Row one holds the status pie and the saf bars, and row two holds the weekday bars and
        // the top-fasel card; the two tables follow in their own cards.
        Node absenceStatusChart = section("حالات الغياب والتأخر", pieChart(attendanceByStatus()));
        Node gradeChart = section(
                "الغياب حسب الصفوف",
                multiColorBarChart(absenceByGrade(), new String[]{"#14b8a6", "#0ea5e9", "#8b5cf6", "#f59e0b", "#ef4444", "#22c55e"})
        );
        GridPane firstRow = twoColumnRow(absenceStatusChart, gradeChart);

        Node weekdayChart = section("الغياب حسب أيام الأسبوع", weekdayBarChart(absenceByWeekday()));
        Node absentClasses = absentClassesCard();
        GridPane secondRow = twoColumnRow(weekdayChart, absentClasses);

        TableView<AbsenceStudentRow> table = absenceStudentsTable();
        table.setMinHeight(260);
        table.setPrefHeight(300);

        TableView<LateEarlyStudentRow> lateEarlyTable = lateEarlyStudentsTable();
        lateEarlyTable.setMinHeight(260);
        lateEarlyTable.setPrefHeight(300);

        root.getChildren().addAll(
                firstRow,
                secondRow,
                section("الطلاب الأكثر غيابًا", table),
                section("الطلاب الأكثر تأخرًا وخروجًا مبكرًا", lateEarlyTable)
        );

        // setAll drops the previous tree, so the old charts and tables and their listeners are no
        // longer shown.
        StatisticsContentPane.getChildren().setAll(root);
    }

    /**
     * Mutable label/count pair returned by queryRows and used as the input of every chart.
     */
    private static class PairRow {
        String label;
        int value;

        PairRow(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Column version of applyInlineStyle. It looks up the CSS text for the class name and appends
     * it only when the column's style doesn't already contain it, so repeated calls don't stack
     * duplicates.
     */
    private void applyInlineStyle(TableColumnBase<?, ?> column, String styleClass) {
        if (column == null || styleClass == null) {
            return;
        }

        String style = inlineStyleFor(styleClass);
        if (style == null || style.isEmpty()) {
            return;
        }

        String oldStyle = column.getStyle();

        if (oldStyle == null || oldStyle.trim().isEmpty()) {
            column.setStyle(style);
        } else if (!oldStyle.contains(style)) {
            column.setStyle(oldStyle.trim() + (oldStyle.trim().endsWith(";") ? " " : "; ") + style);
        }
    }

    /**
     * Adds the inline CSS mapped to a style class name; names with no mapping leave the node's
     * style unchanged.
     */
    private void applyInlineStyle(Node node, String styleClass) {
        if (node == null || styleClass == null) {
            return;
        }

        String style = inlineStyleFor(styleClass);
        if (style == null || style.isEmpty()) {
            return;
        }

        appendInlineStyle(node, style);
    }

    /**
     * Sets the style when none exists, and otherwise appends it with a separator. Because of the
     * contains check, a style applied on every cell update is added only once.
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
     * Maps the class names used in this controller to inline CSS, so the look holds even without a
     * stylesheet rule for those classes; unknown names give "".
     */
    private String inlineStyleFor(String styleClass) {
        switch (styleClass) {
            case "AbsenceStatisticsController-moved-style-001":
                return "-fx-padding: 0 8 0 8 !important; -fx-min-width: 34 !important; -fx-pref-width: 34 !important; -fx-max-width: 34 !important; -fx-background-color: transparent !important;";
            case "AbsenceStatisticsController-moved-style-002":
                return "-fx-background-color: #374151 !important; -fx-padding: 4 !important;";
            case "AbsenceStatisticsController-moved-style-003":
                return "-fx-text-fill: #1F2A44 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "AbsenceStatisticsController-moved-style-004":
                return "-fx-text-fill: #E67E22 !important; -fx-font-size: 10px !important; -fx-font-weight: bold !important;";
            case "AbsenceStatisticsController-moved-style-005":
                return "-fx-text-fill: #1F2A44 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "AbsenceStatisticsController-moved-style-006":
                return "-fx-text-fill: #E67E22 !important; -fx-font-size: 10px !important; -fx-font-weight: bold !important;";
            case "AbsenceStatisticsController-moved-style-007":
                return "-fx-text-fill: #F05A28 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "AbsenceStatisticsController-moved-style-015":
                return "-fx-background-color: transparent !important; -fx-padding: 0 6 0 6 !important;";
            case "AbsenceStatisticsController-moved-style-016":
                return "-fx-text-fill: #334155 !important; -fx-font-size: 12px !important; -fx-font-weight: bold !important;";
            case "AbsenceStatisticsController-moved-style-017":
                return "-fx-background-color: white !important; -fx-background-radius: 14 !important; -fx-border-color: #e5edf7 !important; -fx-border-radius: 14 !important;";
            case "AbsenceStatisticsController-moved-style-019":
                return "-fx-alignment: CENTER !important;";
            case "statistics-controller-sub":
                return "-fx-text-fill: #64748b !important; -fx-font-size: 12px !important;";
            case "statistics-controller-card":
                return "-fx-background-color: white !important; -fx-background-radius: 18 !important; -fx-border-color: #d9e3f0 !important; -fx-border-radius: 18 !important; -fx-effect: dropshadow(gaussian, rgba(30,64,105,0.08), 14, 0.14, 0, 4) !important;";
            case "statistics-controller-title":
                return "-fx-text-fill: #10233f !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important;";
            case "statistics-controller-root-bg":
                return "-fx-background-color: linear-gradient(to bottom, #f7fbff, #eef5fc) !important; -fx-background-radius: 22 !important; -fx-border-color: #d9e3f0 !important; -fx-border-radius: 22 !important;";
            case "statistics-pie-effect":
                return "-fx-effect: dropshadow(gaussian, rgba(15,23,42,0.12), 10, 0.18, 0, 3);";
            case "statistics-class-value-absence":
                return "-fx-background-color: #eff6ff !important; -fx-text-fill: #1d4ed8 !important; -fx-background-radius: 30 !important; -fx-font-weight: bold !important; -fx-padding: 3 8 !important;";
            case "statistics-class-bar-absence":
                return "-fx-accent: #2563eb !important;";
            default:
                return "";
        }
    }
}
