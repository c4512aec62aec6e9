/*
 * Builds a violation-statistics page for a JavaFX screen from a SQLite database: a degree chart,
 * ranked lists, a per-class percentage chart and a table of students with behaviour records. The
 * data can be filtered by term and period or by a date range, and optionally by the saf and fasel
 * menus. initialize opens the connection, reads the stage id, sets up the Hijri-labelled date
 * pickers, the search-mode radios and the saf/fasel menus, then builds the content once. After
 * that, every filter change goes through refreshAll, which rebuilds the whole content tree and
 * reruns every query. Each query method starts from base SQL, appends shared filter clauses while
 * filling a parallel parameter list, and runs it through bind and queryRows. A right-click menu
 * exports the rendered page to PDF or Word after writing the current filters into the export
 * root's property map.
 */
package controllers;

import helpers.PdfExportUtil.ViolationStatisticsPdf;
import helpers.WordExportUtil.ViolationStatisticsWord;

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

public class ViolationStatisticsController implements Initializable {
    /**
     * Preferred node for the right-click filters installed by installContextMenus; when it is
     * absent, exportPageRoot is used instead.
     */
    @FXML
    private ScrollPane mainScroll;
    /**
     * Node handed to both export helpers; updateExportMetadata stores the active filters in its
     * property map just before each export.
     */
    @FXML
    private VBox exportPageRoot;
    /**
     * Host pane whose children are replaced by a newly built VBox on every buildAnalyticsContent
     * call; a null pane makes that method return without building anything.
     */
    @FXML
    private StackPane StatisticsContentPane;

    /**
     * Its selected state picks the filter mode for every query; if this radio is missing,
     * isSearchByTermPeriod and applyStatisticsSearchMode both treat term/period mode as active.
     */
    @FXML
    private RadioButton searchByTermPeriodRadio;

    /**
     * Only wired to applyStatisticsSearchMode here; the mode itself is read from
     * searchByTermPeriodRadio, so the two radios are expected to share a toggle group.
     */
    @FXML
    private RadioButton searchByDateRadio;

    /**
     * Shown and laid out only in term/period mode; setNodeVisible also toggles managed so the
     * hidden box takes no space.
     */
    @FXML
    private HBox statisticsTermPeriodSearchBox;

    /**
     * Counterpart of the term/period box, visible only in date mode.
     */
    @FXML
    private HBox statisticsDateSearchBox;

    /**
     * Holds the all/first/second term choices; selectedTermOrder maps them to 0, 1 or 2.
     */
    @FXML
    private ComboBox<String> statisticsTermMenu;

    /**
     * Holds the all/first/second period choices; selectedPeriodName maps them to the full period
     * label stored in behavior_records, or to an empty string for all.
     */
    @FXML
    private ComboBox<String> statisticsPeriodMenu;
    /**
     * Lower bound of the date-mode range; a null value becomes the open bound "0000-01-01" in
     * fromDateText.
     */
    @FXML
    private DatePicker absenceFromDatePicker;

    /**
     * Upper bound of the date-mode range; a null value becomes "9999-12-31" in toDateText.
     */
    @FXML
    private DatePicker absenceToDatePicker;

    /**
     * Saf names for the current stage, preceded by the all option; a change repopulates
     * absenceFaselMenu before rebuilding.
     */
    @FXML
    private ComboBox<String> absenceSafMenu;

    /**
     * Fasel numbers as text for the chosen saf; appendStudentFilters parses a selected number back
     * to an int.
     */
    @FXML
    private ComboBox<String> absenceFaselMenu;

    /**
     * Single connection opened in initialize and used by every query; when it is null, initialize
     * stops early and buildAnalyticsContent never builds.
     */
    private Connection conn;
    /**
     * Stage of the first school row, read by getDataFromCodeTable; 0 when no row is found or the
     * query fails, and then the saf and fasel queries match on stage 0.
     */
    private int stageId;
    /**
     * Guards installContextMenus so the event filters are added at most once.
     */
    private boolean contextMenusInstalled = false;
    /**
     * The one export menu shared by all right-click requests; reusing it lets a new request hide
     * the previous popup before showing again.
     */
    private ContextMenu statisticsContextMenu;

    /** يمنع rebuild خلال تهيئة المتحكم حتى لا يتكرر البناء عدة مرات. */
    private boolean initializingPage = true;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Every later step queries through conn, so it is opened first; on failure only the
        // warning is posted and the page stays empty.
        conn = SqliteConnection.connect();
        if (conn == null) {
            showWarningMessage("رسالة خطأ:", "فشل الاتصال بقاعدة البيانات.");
            return;
        }

        // Must run before populateSafMenu, which filters safs by the stageId set here.
        getDataFromCodeTable(conn);
        if (StatisticsContentPane != null) {
            StatisticsContentPane.setId("violationContentPane");
        }
        // Setting the picker values fires their actions, which reach refreshAll; those calls
        // return at once while initializingPage is still true.
        setupAbsenceDatePickers();
        // applyStatisticsSearchMode and populateSafMenu both call refreshAll; the same guard keeps
        // them from building the content before all filters hold their defaults.
        setupStatisticsSearchMode();
        populateSafMenu();
        // Cleared only after every menu and picker has its initial value, so the single build
        // below sees a complete filter state.
        initializingPage = false;
        // Called directly because refreshAll would be the same call now that the guard is off;
        // this is the one initial build.
        buildAnalyticsContent();
        // Installed after the content exists; the filters sit on the scroll pane or root, so
        // rebuilt children are covered without reinstalling.
        installContextMenus();
    }

    private void installContextMenus() {
        // A second call returns here, so the two event filters are never doubled.
        if (contextMenusInstalled) {
            return;
        }
        // Set before the target check, so a page with neither mainScroll nor exportPageRoot never
        // installs, even on a later call.
        contextMenusInstalled = true;
        statisticsContextMenu = buildContextMenu();
        statisticsContextMenu.setAutoHide(true);
        Node target = mainScroll != null ? mainScroll : exportPageRoot;
        if (target == null) {
            return;
        }
        // An event filter runs before handlers on descendants, so a right-click anywhere inside
        // the target opens this menu; consuming the event stops child nodes from showing their own
        // menus.
        target.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, ev -> {
            if (statisticsContextMenu == null) {
                return;
            }
            // Hiding first lets a second right-click move the already open menu to the new cursor
            // position.
            statisticsContextMenu.hide();
            statisticsContextMenu.show(target, ev.getScreenX(), ev.getScreenY());
            ev.consume();
        });
        // Any primary-button press inside the target closes the menu; other buttons leave it open.
        target.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> {
            if (statisticsContextMenu != null && ev.getButton() == MouseButton.PRIMARY) {
                statisticsContextMenu.hide();
            }
        });
    }

    /**
     * Two actions separated by a separator; both pass a null event, which the export handlers
     * ignore.
     */
    private ContextMenu buildContextMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("page-export");

        MenuItem exportPdf = new MenuItem("تصدير ملف بي دي اف");
        exportPdf.setGraphic(fileIcon("PDF", "#dc2626", "#fee2e2", "#fecaca"));
        exportPdf.setOnAction(e -> handleExportPdf(null));

        MenuItem exportWord = new MenuItem("تصدير ملف وورد");
        exportWord.setGraphic(fileIcon("Word", "#2563eb", "#dbeafe", "#bfdbfe"));
        exportWord.setOnAction(e -> handleExportWord(null));

        menu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);
        return menu;
    }

    /**
     * Builds a small fixed-size label used as a file badge; the style class depends only on
     * whether the text is exactly "PDF", and the three colours are set inline with !important so
     * they override the stylesheet.
     */
    private Node fileIcon(String text, String textColor, String bgColor, String borderColor) {
        Label l = new Label(text);
        l.getStyleClass().add("export-file-icon");
        l.getStyleClass().add("PDF".equals(text) ? "statistics-file-icon-pdf" : "statistics-file-icon-word");
        l.setMinSize(34, 22);
        l.setPrefSize(34, 22);
        l.setAlignment(Pos.CENTER);
        l.setStyle("-fx-background-color: " + bgColor + " !important; -fx-border-color: " + borderColor
                + " !important; -fx-text-fill: " + textColor + " !important;");
        return l;
    }

    /**
     * Fills the term and period menus, wires both radios to the same handler, then applies the
     * current mode once so the matching search box is shown from the start.
     */
    private void setupStatisticsSearchMode() {
        populateStatisticsTermPeriodMenus();

        if (searchByTermPeriodRadio != null) {
            searchByTermPeriodRadio.setOnAction(e -> applyStatisticsSearchMode());
        }
        if (searchByDateRadio != null) {
            searchByDateRadio.setOnAction(e -> applyStatisticsSearchMode());
        }

        applyStatisticsSearchMode();
    }

    /**
     * Both menus start on the all option, which means no term or period clause; values are set
     * before setOnAction, so this first setValue triggers no rebuild.
     */
    private void populateStatisticsTermPeriodMenus() {
        if (statisticsTermMenu != null) {
            statisticsTermMenu.getItems().setAll("الكل", "الأول", "الثاني");
            statisticsTermMenu.setValue("الكل");
            statisticsTermMenu.setOnAction(e -> refreshAll());
        }

        if (statisticsPeriodMenu != null) {
            statisticsPeriodMenu.getItems().setAll("الكل", "الأولى", "الثانية");
            statisticsPeriodMenu.setValue("الكل");
            statisticsPeriodMenu.setOnAction(e -> refreshAll());
        }
    }

    /**
     * Reads the mode the same way as isSearchByTermPeriod; with no radio, term/period mode is
     * assumed and the date box is hidden.
     */
    private void applyStatisticsSearchMode() {
        boolean byTermPeriod = searchByTermPeriodRadio == null || searchByTermPeriodRadio.isSelected();

        setNodeVisible(statisticsTermPeriodSearchBox, byTermPeriod);
        setNodeVisible(statisticsDateSearchBox, !byTermPeriod);

        // Switching mode changes which clauses the queries append, so the content is rebuilt;
        // during initialize this call is a no-op.
        refreshAll();
    }

    /**
     * Toggling managed together with visible removes the node from layout, so the other search box
     * takes its place instead of leaving a gap.
     */
    private void setNodeVisible(Node node, boolean visible) {
        if (node == null) {
            return;
        }
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Styles both pickers, then computes default dates from the first school's term start dates:
     * from is the most recent term start already reached, and to is today.
     */
    private void setupAbsenceDatePickers() {
        setupAbsenceDatePicker(absenceFromDatePicker);
        setupAbsenceDatePicker(absenceToDatePicker);

        LocalDate today = LocalDate.now();
        LocalDate firstTermStart = null;
        LocalDate secondTermStart = null;

        // Only term orders 1 and 2 of the lowest school_id are read; start_date must parse as an
        // ISO yyyy-MM-dd date or the row is skipped.
        String sql = "SELECT term_order, start_date FROM school_terms "
                + "WHERE school_id = (SELECT school_id FROM schools ORDER BY school_id LIMIT 1) "
                + "AND term_order IN (1,2) ORDER BY term_order";

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String startDateText = safe(rs.getString("start_date"));
                // Null start dates become empty through safe and are skipped, leaving that term's
                // start unknown.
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
                    // تخطي أي تاريخ غير صحيح.
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        /*
         * الافتراضي:
         * - إذا بدأ الفصل الدراسي الثاني: يظهر من بداية الفصل الثاني إلى يوم الإحصاءات.
         * - وإلا يظهر من بداية الفصل الأول إلى يوم الإحصاءات.
         * - وإذا تعذر معرفة بداية الفصلين، يظهر اليوم فقط.
         */
        LocalDate defaultFrom = today;
        // The second term wins only once it has started; for example, with today before the second
        // start, the first term start is used as it is, without comparing it to today.
        if (secondTermStart != null && !secondTermStart.isAfter(today)) {
            defaultFrom = secondTermStart;
        } else if (firstTermStart != null) {
            defaultFrom = firstTermStart;
        }

        // This setValue fires the picker's action, but refreshAll is still guarded by
        // initializingPage here.
        if (absenceFromDatePicker != null) {
            absenceFromDatePicker.setValue(defaultFrom);
        }
        if (absenceToDatePicker != null) {
            absenceToDatePicker.setValue(today);
        }
    }

    /**
     * Makes the picker usable only through its popup: the editor cannot be typed into, key events
     * are swallowed, and the converter shows the value as a Hijri date.
     */
    private void setupAbsenceDatePicker(DatePicker datePicker) {
        if (datePicker == null) {
            return;
        }

        // Right-to-left orientation matches the rest of the page, which is built with
        // RIGHT_TO_LEFT nodes.
        datePicker.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        datePicker.setEditable(false);
        datePicker.getEditor().setEditable(false);
        datePicker.getEditor().setFocusTraversable(false);
        datePicker.getEditor().setAlignment(Pos.CENTER);
        datePicker.getEditor().setStyle(
                "-fx-background-color: transparent !important;"
                        + " -fx-background-radius: 12 0 0 12 !important;"
                        + " -fx-border-color: transparent !important;"
                        + " -fx-font-size: 14px !important;"
                        + " -fx-font-weight: bold !important;"
                        + " -fx-text-fill: #1f2937 !important;"
                        + " -fx-alignment: CENTER !important;");
        // Filters on both the editor and the picker consume every key event, so keyboard input can
        // neither edit the text nor open or navigate the popup.
        datePicker.getEditor().addEventFilter(KeyEvent.ANY, e -> e.consume());
        datePicker.addEventFilter(KeyEvent.ANY, e -> e.consume());

        // toString shows the Hijri year, month and day zero-padded, for example 0001/02/03 style
        // with four, two and two digits; fromString ignores the text and returns the current
        // value, so parsing can never change the date.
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
                return datePicker.getValue();
            }
        });

        // Every day cell in the popup comes from createAbsenceDateCell, bound to this picker so a
        // cell can tell whether it holds the picker's value.
        datePicker.setDayCellFactory(picker -> createAbsenceDateCell(datePicker));

        // Today is only a starting value; setupAbsenceDatePickers replaces it with the computed
        // defaults right after both pickers are set up.
        datePicker.setValue(LocalDate.now());
        datePicker.setOnAction(e -> refreshAll());
        // The popup content exists only after it is shown, so its header is customised on the next
        // pulse via runLater.
        datePicker.setOnShown(e -> Platform.runLater(() -> customizeAbsenceDatePickerPopup(datePicker)));
        // A new skin rebuilds the arrow and popup nodes, which drops the earlier styling, so both
        // are reapplied after each skin change.
        datePicker.skinProperty().addListener((obs, oldSkin, newSkin) -> Platform.runLater(() -> {
            showAbsenceDatePickerArrow(datePicker);
            customizeAbsenceDatePickerPopup(datePicker);
        }));
        // The first skin may not exist yet when this runs, so the arrow and popup are also styled
        // once on the next pulse.
        Platform.runLater(() -> {
            showAbsenceDatePickerArrow(datePicker);
            customizeAbsenceDatePickerPopup(datePicker);
        });
    }

    /**
     * يُظهر سهم فتح تقويم الإحصاءات ويطبق عليه التنسيق.
     */
    private void showAbsenceDatePickerArrow(DatePicker datePicker) {
        // lookup finds nothing until the skin has created these nodes, so missing nodes are simply
        // skipped and styled on a later call.
        if (datePicker == null) {
            return;
        }

        Node arrowButton = datePicker.lookup(".arrow-button");
        Node arrow = datePicker.lookup(".arrow");

        if (arrowButton != null) {
            // Forces the arrow button back into layout and view in case a stylesheet hides it,
            // then applies a fixed width and transparent background.
            arrowButton.setManaged(true);
            arrowButton.setVisible(true);
            arrowButton.getStyleClass().add("ViolationStatisticsController-moved-style-001");
            applyInlineStyle(arrowButton, "ViolationStatisticsController-moved-style-001");
        }

        if (arrow != null) {
            arrow.setManaged(true);
            arrow.setVisible(true);
            arrow.getStyleClass().add("ViolationStatisticsController-moved-style-002");
            applyInlineStyle(arrow, "ViolationStatisticsController-moved-style-002");
        }
    }

    /**
     * Each cell shows the Hijri day centred and the Gregorian day small in the bottom-left corner;
     * the skin reuses cells, so the labels are created once and their text is replaced in
     * updateItem.
     */
    private DateCell createAbsenceDateCell(DatePicker ownerPicker) {
        return new DateCell() {
            private final Label hijriDay = new Label();
            private final Label gregorianDay = new Label();
            private final StackPane dayBox = new StackPane();

            {
                hijriDay.setAlignment(Pos.CENTER);
                gregorianDay.setAlignment(Pos.CENTER_LEFT);

                hijriDay.getStyleClass().add("ViolationStatisticsController-moved-style-003");
                applyInlineStyle(hijriDay, "ViolationStatisticsController-moved-style-003");
                gregorianDay.getStyleClass().add("ViolationStatisticsController-moved-style-004");
                applyInlineStyle(gregorianDay, "ViolationStatisticsController-moved-style-004");

                StackPane.setAlignment(hijriDay, Pos.CENTER);
                StackPane.setAlignment(gregorianDay, Pos.BOTTOM_LEFT);
                StackPane.setMargin(gregorianDay, new Insets(0, 0, 2, 4));

                dayBox.getChildren().addAll(hijriDay, gregorianDay);
                dayBox.setMinSize(42, 34);
                dayBox.setPrefSize(42, 34);

                // GRAPHIC_ONLY makes the cell show only dayBox, so any text the base cell sets is
                // never displayed.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                // Selection changes restyle the cell without a new updateItem call, so the
                // selected class follows the picker's value.
                selectedProperty().addListener((obs, oldValue, newValue) -> updateAbsenceDateCellStyle(this, getItem(), hijriDay, gregorianDay, ownerPicker));
            }

            @Override
            public void updateItem(LocalDate item, boolean empty) {
                // super.updateItem must run first so getItem and the empty state reflect the new
                // date before the graphic is rebuilt.
                super.updateItem(item, empty);

                setText("");
                getProperties().remove("DateCell.secondaryText");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                // Empty cells drop the graphic and every statistics style class, so a reused cell
                // carries no marks from its previous date.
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

                // Both day numbers come from the same date: the Hijri day via HijrahDate and the
                // Gregorian day from the LocalDate itself.
                HijrahDate hijrahDate = HijrahDate.from(item);
                hijriDay.setText(String.valueOf(hijrahDate.get(ChronoField.DAY_OF_MONTH)));
                gregorianDay.setText(String.valueOf(item.getDayOfMonth()));
                setGraphic(dayBox);
                setText("");
                getProperties().remove("DateCell.secondaryText");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                updateAbsenceDateCellStyle(this, item, hijriDay, gregorianDay, ownerPicker);
            }
        };
    }

    /**
     * Recomputes all cell classes from scratch: the old ones are removed first, then the base
     * class, at most one month-start class, and the today and selected classes as they apply.
     */
    private void updateAbsenceDateCellStyle(DateCell cell, LocalDate item, Label hijriDay, Label gregorianDay, DatePicker ownerPicker) {
        if (cell == null || item == null) {
            return;
        }

        HijrahDate hijrahDate = HijrahDate.from(item);
        int hijriDayNumber = hijrahDate.get(ChronoField.DAY_OF_MONTH);
        int gregorianDayNumber = item.getDayOfMonth();

        // A cell counts as selected only when it equals the owning picker's current value, not the
        // popup's keyboard focus.
        boolean selectedDate = ownerPicker != null && ownerPicker.getValue() != null && item.equals(ownerPicker.getValue());
        boolean todayDate = item.equals(LocalDate.now());

        cell.getStyleClass().removeAll("statistics-date-cell", "statistics-date-cell-hijri-first", "statistics-date-cell-gregorian-first", "statistics-date-cell-dual-first", "statistics-date-cell-today", "statistics-date-cell-selected");
        cell.getStyleClass().add("statistics-date-cell");

        // The combined class takes priority; for example, a date that is day 1 in both calendars
        // gets only the dual-first class, never both single ones.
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

        // These inline styles are re-added on every update, but appendInlineStyle skips a
        // declaration already present, so the label's style string does not grow.
        hijriDay.getStyleClass().add("ViolationStatisticsController-moved-style-005");
        applyInlineStyle(hijriDay, "ViolationStatisticsController-moved-style-005");
        gregorianDay.getStyleClass().add("ViolationStatisticsController-moved-style-006");
        applyInlineStyle(gregorianDay, "ViolationStatisticsController-moved-style-006");
    }

    /**
     * Updates the popup's month header now and, once per popup node, adds release filters that
     * redo it after clicks and keys, since month navigation replaces the visible dates.
     */
    private void customizeAbsenceDatePickerPopup(DatePicker datePicker) {
        Node popupContent = getAbsenceDatePickerPopupContent(datePicker);
        if (popupContent == null) {
            return;
        }

        updateAbsenceDatePickerPopupHeader(datePicker, popupContent);

        // The marker in the popup node's property map keeps repeated calls from stacking filters
        // when the popup is shown again or the skin is reapplied.
        if (!Boolean.TRUE.equals(popupContent.getProperties().get("absencePopupHeaderInstalled"))) {
            popupContent.getProperties().put("absencePopupHeaderInstalled", true);
            // runLater lets the skin finish moving to the new month before the visible dates are
            // read for the title.
            popupContent.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> Platform.runLater(() -> updateAbsenceDatePickerPopupHeader(datePicker, popupContent)));
            popupContent.addEventFilter(KeyEvent.KEY_RELEASED, e -> Platform.runLater(() -> updateAbsenceDatePickerPopupHeader(datePicker, popupContent)));
        }
    }

    /**
     * Looks for the popup content first under the picker itself, then in every other showing
     * window, since the popup is displayed in its own window; the first match is returned, or
     * null.
     */
    private Node getAbsenceDatePickerPopupContent(DatePicker datePicker) {
        if (datePicker == null) {
            return null;
        }

        Node popupContent = datePicker.lookup(".date-picker-popup");
        if (popupContent != null) {
            return popupContent;
        }

        Scene scene = datePicker.getScene();
        if (scene == null || scene.getWindow() == null) {
            return null;
        }

        for (Window window : Window.getWindows()) {
            // The picker's own window is skipped because the first lookup already searched the
            // picker's subtree.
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

    /**
     * Replaces the month-year header text with a Hijri title built from the dates now visible; the
     * first label found keeps its place and gets the title, and the others are hidden.
     */
    private void updateAbsenceDatePickerPopupHeader(DatePicker datePicker, Node popupContent) {
        if (popupContent == null) {
            return;
        }

        Node monthYearPane = popupContent.lookup(".month-year-pane");
        if (monthYearPane == null) {
            return;
        }

        List<Label> headerLabels = new ArrayList<>();
        collectDirectHeaderLabels(monthYearPane, headerLabels);
        if (headerLabels.isEmpty()) {
            return;
        }

        // A null picker value is passed on as null, and visibleHijriMonthTitle then falls back to
        // today when no dates are visible.
        String title = visibleHijriMonthTitle(popupContent, datePicker == null ? null : datePicker.getValue());
        Label mainLabel = headerLabels.get(0);
        mainLabel.setText(title);
        mainLabel.setAlignment(Pos.CENTER);
        mainLabel.setMaxWidth(Double.MAX_VALUE);
        mainLabel.getStyleClass().add("ViolationStatisticsController-moved-style-007");
        applyInlineStyle(mainLabel, "ViolationStatisticsController-moved-style-007");
        mainLabel.setVisible(true);
        mainLabel.setManaged(true);

        // إبقاء مكان العنوان الأساسي في النص، وإخفاء العناوين الاحتياطية القديمة.
        for (int i = 1; i < headerLabels.size(); i++) {
            headerLabels.get(i).setText("");
            headerLabels.get(i).setVisible(false);
            headerLabels.get(i).setManaged(false);
        }
    }

    /**
     * Depth-first search that records each Label and does not descend into it, so text nodes
     * inside a Label are never collected; order follows the scene-graph child order.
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
     * Takes the Gregorian month with the most visible day cells as the displayed month, then
     * titles it with the Hijri months covered by that month's first and last visible dates.
     */
    private String visibleHijriMonthTitle(Node popupContent, LocalDate fallbackDate) {
        List<LocalDate> visibleDates = new ArrayList<>();
        for (Node node : popupContent.lookupAll(".day-cell")) {
            if (node instanceof DateCell) {
                LocalDate date = ((DateCell) node).getItem();
                if (date != null) {
                    visibleDates.add(date);
                }
            }
        }

        // No day cells yet, for example before the grid is built, gives the title of the single
        // fallback date, or of today when there is none.
        if (visibleDates.isEmpty()) {
            return hijriMonthRangeTitle(fallbackDate == null ? LocalDate.now() : fallbackDate, fallbackDate == null ? LocalDate.now() : fallbackDate);
        }

        int selectedYear = visibleDates.get(0).getYear();
        int selectedMonth = visibleDates.get(0).getMonthValue();
        int bestCount = 0;

        // Counts each date's year-month among all visible dates; strict greater-than keeps the
        // earliest month on a tie, for example 14 and 14 cells keeps the first month met.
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
        // Keeps the earliest and latest visible dates of the chosen month; these bound the Hijri
        // months that the displayed Gregorian month overlaps.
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

        // Cannot be reached once a month was chosen from the visible dates, but it falls back to
        // the whole month of the base date.
        if (first == null || last == null) {
            LocalDate base = fallbackDate == null ? LocalDate.now() : fallbackDate;
            first = base.withDayOfMonth(1);
            last = base.withDayOfMonth(base.lengthOfMonth());
        }

        return hijriMonthRangeTitle(first, last);
    }

    /**
     * Three formats: one Hijri month gives name and year; two months in one year give name - name
     * year; months across a year boundary give name year - name year.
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
     * Maps Hijri month numbers 1 to 12 to Arabic names; any other value gives an empty string.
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
     * Builds the saf list for the current stage in saf_order, then saf_id order, after the all
     * option; a failing query leaves only the all option.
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
        // setValue comes before setOnAction, so filling the menu does not trigger
        // handleSafSelection.
        absenceSafMenu.getItems().setAll(items);
        absenceSafMenu.setValue("الكل");
        absenceSafMenu.setOnAction(event -> handleSafSelection(event));
        // With all selected there is no saf to filter by, so the fasel menu gets only its all
        // option.
        populateFaselMenu("الكل");
        refreshAll();
    }

    /**
     * The fasel list depends on the chosen saf, so it is rebuilt before the content, and the stale
     * fasel choice is reset to all.
     */
    private void handleSafSelection(ActionEvent event) {
        populateFaselMenu(currentSafText());
        refreshAll();
    }

    private void populateFaselMenu(String safName) {
        if (absenceFaselMenu == null) {
            return;
        }

        List<String> items = new ArrayList<>();
        items.add("الكل");

        // The fasel query runs only for a real saf name; empty, blank or all leave just the all
        // option.
        if (safName != null && !safName.trim().isEmpty() && !"الكل".equals(safName)) {
            String sql = "SELECT f.fasel_num FROM fasels f "
                    + "JOIN safs s ON s.saf_id = f.saf_id "
                    + "WHERE s.stage_id = ? AND s.saf_name = ? "
                    + "ORDER BY f.fasel_num ASC";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, stageId);
                ps.setString(2, safName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Numbers are stored as text, so appendStudentFilters must parse the
                        // selection back to an int.
                        items.add(String.valueOf(rs.getInt("fasel_num")));
                    }
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        }

        absenceFaselMenu.getItems().setAll(items);
        absenceFaselMenu.setValue("الكل");
        absenceFaselMenu.setOnAction(e -> refreshAll());
    }

    /**
     * Writes the current filters into exportPageRoot first, so the export helper receives the same
     * state that produced the visible content; results are reported through the message methods.
     */
    @FXML
    private void handleExportPdf(ActionEvent event) {
        updateExportMetadata();
        ViolationStatisticsPdf.exportAbsenceStatisticsToDesktop(exportPageRoot, this::showInfoMessage, this::showWarningMessage);
    }

    @FXML
    private void handleExportWord(ActionEvent event) {
        updateExportMetadata();
        ViolationStatisticsWord.exportAbsenceStatisticsToDesktop(exportPageRoot, this::showInfoMessage, this::showWarningMessage);
    }

    /**
     * Stores search mode, term, period, both dates, saf, fasel and school name under
     * violationStatistics.* keys; missing controls or values fall back to all or to the open date
     * bounds.
     */
    private void updateExportMetadata() {
        if (exportPageRoot == null) {
            return;
        }
        exportPageRoot.getProperties().put("violationStatistics.searchMode", isSearchByTermPeriod() ? "termPeriod" : "date");
        exportPageRoot.getProperties().put("violationStatistics.term", statisticsTermMenu == null || statisticsTermMenu.getValue() == null ? "الكل" : statisticsTermMenu.getValue());
        exportPageRoot.getProperties().put("violationStatistics.period", statisticsPeriodMenu == null || statisticsPeriodMenu.getValue() == null ? "الكل" : statisticsPeriodMenu.getValue());
        exportPageRoot.getProperties().put("violationStatistics.fromDate", fromDateText());
        exportPageRoot.getProperties().put("violationStatistics.toDate", toDateText());
        exportPageRoot.getProperties().put("violationStatistics.grade", currentSafText());
        exportPageRoot.getProperties().put("violationStatistics.class", currentFaselText());
        exportPageRoot.getProperties().put("violationStatistics.schoolName", loadSchoolName());
    }

    /**
     * Reads the name of the lowest school_id, trimmed; no row, a null name or an error all give an
     * empty string.
     */
    private String loadSchoolName() {
        String sql = "SELECT school_name FROM schools ORDER BY school_id LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String name = rs.getString("school_name");
                return name == null ? "" : name.trim();
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return "";
    }

    /**
     * Every filter control calls this; while initializingPage is true it returns without building,
     * which keeps initialize to a single build.
     */
    private void refreshAll() {
        if (initializingPage) {
            return;
        }

        buildAnalyticsContent();
    }

    private String currentSafText() {
        return absenceSafMenu == null || absenceSafMenu.getValue() == null ? "الكل" : absenceSafMenu.getValue();
    }

    private String currentFaselText() {
        return absenceFaselMenu == null || absenceFaselMenu.getValue() == null ? "الكل" : absenceFaselMenu.getValue();
    }

    /**
     * The default bound is ISO text, matching LocalDate.toString, so both bounds are bound as
     * yyyy-MM-dd strings.
     */
    private String fromDateText() {
        return absenceFromDatePicker == null || absenceFromDatePicker.getValue() == null ? "0000-01-01" : absenceFromDatePicker.getValue().toString();
    }

    private String toDateText() {
        return absenceToDatePicker == null || absenceToDatePicker.getValue() == null ? "9999-12-31" : absenceToDatePicker.getValue().toString();
    }

    /**
     * Appends saf and fasel conditions on aliases s and f, so every query using it must join safs
     * as s and fasels as f; parameters are added in the same order as the placeholders.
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
            // The fasel text is parsed here because the column is compared as an integer; menu
            // values other than all come from integers.
            params.add(Integer.parseInt(faselText));
        }
    }

    private boolean isSearchByTermPeriod() {
        return searchByTermPeriodRadio == null || searchByTermPeriodRadio.isSelected();
    }

    /**
     * Maps the first-term option to 1 and the second to 2; all, null or an unknown value gives 0,
     * which means no term clause.
     */
    private int selectedTermOrder() {
        if (statisticsTermMenu == null || statisticsTermMenu.getValue() == null) {
            return 0;
        }

        switch (statisticsTermMenu.getValue()) {
            case "الأول":
                return 1;
            case "الثاني":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Turns the short period option into the full period label used in the period column; all
     * gives an empty string, which means no period clause.
     */
    private String selectedPeriodName() {
        if (statisticsPeriodMenu == null || statisticsPeriodMenu.getValue() == null) {
            return "";
        }

        switch (statisticsPeriodMenu.getValue()) {
            case "الأولى":
                return "الفترة الأولى";
            case "الثانية":
                return "الفترة الثانية";
            default:
                return "";
        }
    }

    /**
     * Date mode appends a BETWEEN on the date column; term/period mode appends only the conditions
     * that are set. For example, second term with the first period appends two equality clauses
     * and adds 2 and the first-period label as parameters.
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
     * The alias prefix of the date column picks the matching term_order and period_name columns;
     * any other prefix always uses the plain date range, whatever the search mode.
     */
    private void appendDateFilter(StringBuilder sql, List<Object> params, String columnName) {
        if (columnName.startsWith("ar.")) {
            appendStatisticsFilter(sql, params, columnName, "ar.term_order", "ar.period_name");
        } else if (columnName.startsWith("br.")) {
            appendStatisticsFilter(sql, params, columnName, "br.term_order", "br.period_name");
        } else {
            sql.append(" AND ").append(columnName).append(" BETWEEN ? AND ? ");
            params.add(fromDateText());
            params.add(toDateText());
        }
    }

    /**
     * Reads the first column as a trimmed label and the second as an int; on a SQL error the
     * message is printed and the rows read so far are returned.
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
     * Parameters are bound by position starting at 1; Integer values use setInt, and anything else
     * is bound as its String.valueOf text.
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
     * Counts attendance records per status, with null statuses grouped under a placeholder label;
     * the eight largest counts are kept.
     */
    private List<PairRow> attendanceByStatus() {
        StringBuilder sql = new StringBuilder(
                "SELECT COALESCE(ar.status,'غير محدد'), COUNT(*) "
                        + "FROM attendance_records ar "
                        + "JOIN student_details sd ON sd.id=ar.student_detail_id "
                        + "LEFT JOIN safs s ON s.saf_id=sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id "
                        + "WHERE 1=1"
        );
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "ar.attendance_date");
        appendStudentFilters(sql, params);
        // Grouping and ordering repeat the COALESCE expression so null statuses fall into one
        // group.
        sql.append(" GROUP BY COALESCE(ar.status,'غير محدد') ORDER BY COUNT(*) DESC LIMIT 8");
        return queryRows(sql.toString(), params);
    }

    /**
     * Labels each group by joining a prefix and the degree number in SQL; groups are ordered by
     * degree, not by count.
     */
    private List<PairRow> behaviorByDegree() {
        StringBuilder sql = new StringBuilder(
                "SELECT 'الدرجة ' || br.violation_degree, COUNT(*) "
                        + "FROM behavior_records br "
                        + "JOIN student_details sd ON sd.id=br.student_detail_id "
                        + "LEFT JOIN safs s ON s.saf_id=sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id "
                        + "WHERE 1=1"
        );
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "br.violation_date");
        appendStudentFilters(sql, params);
        sql.append(" GROUP BY br.violation_degree ORDER BY br.violation_degree ASC");
        return queryRows(sql.toString(), params);
    }

    /**
     * Top five violation types by count; equal counts are ordered by type name so the list stays
     * stable between rebuilds.
     */
    private List<PairRow> topViolations() {
        StringBuilder sql = new StringBuilder(
                "SELECT br.violation_type, COUNT(*) "
                        + "FROM behavior_records br "
                        + "JOIN student_details sd ON sd.id=br.student_detail_id "
                        + "LEFT JOIN safs s ON s.saf_id=sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id "
                        + "WHERE 1=1"
        );
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "br.violation_date");
        appendStudentFilters(sql, params);
        sql.append(" GROUP BY br.violation_type ORDER BY COUNT(*) DESC, br.violation_type ASC LIMIT 5");
        return queryRows(sql.toString(), params);
    }

    /**
     * Wraps a node in a titled card; the content fills the card width and gets any spare height.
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
     * Lists each row as value, bar and shortened label; bars are scaled to the largest value. For
     * example, counts 10 and 5 give bars of 1.0 and 0.5.
     */
    private VBox miniList(String title, List<PairRow> rows) {
        VBox box = new VBox(9);
        box.setPadding(new Insets(14));
        box.getStyleClass().add("statistics-controller-card");
        applyInlineStyle(box, "statistics-controller-card");
        box.setMinHeight(255);
        box.setMaxWidth(Double.MAX_VALUE);

        Label label = new Label(title);
        label.getStyleClass().add("statistics-controller-title");
        applyInlineStyle(label, "statistics-controller-title");
        box.getChildren().add(label);

        if (rows.isEmpty()) {
            Label empty = new Label("لا يوجد بيانات");
            empty.getStyleClass().add("statistics-controller-sub");
            applyInlineStyle(empty, "statistics-controller-sub");
            box.getChildren().add(empty);
            return box;
        }

        // Starting at 1 keeps the division nonzero when every value is 0, and those rows then show
        // empty bars.
        int max = 1;
        for (PairRow r : rows) {
            if (r.value > max) {
                max = r.value;
            }
        }

        for (PairRow r : rows) {
            HBox row = new HBox(8);
            row.setAlignment(Pos.CENTER_RIGHT);

            Label value = new Label(String.valueOf(r.value));
            value.setAlignment(Pos.CENTER);
            value.setMinWidth(42);
            value.getStyleClass().add("ViolationStatisticsController-moved-style-008");
            applyInlineStyle(value, "ViolationStatisticsController-moved-style-008");

            ProgressBar bar = new ProgressBar((double) r.value / max);
            bar.setPrefHeight(10);
            bar.setMaxWidth(Double.MAX_VALUE);
            bar.getStyleClass().add("ViolationStatisticsController-moved-style-009");
            applyInlineStyle(bar, "ViolationStatisticsController-moved-style-009");

            // Labels over 24 characters are cut to 24 and end with an ellipsis.
            Label name = new Label(shortText(r.label, 24));
            name.setMinWidth(125);
            name.getStyleClass().add("ViolationStatisticsController-moved-style-010");
            applyInlineStyle(name, "ViolationStatisticsController-moved-style-010");

            HBox.setHgrow(bar, Priority.ALWAYS);
            row.getChildren().addAll(value, bar, name);
            box.getChildren().add(row);
        }
        return box;
    }

    /**
     * Builds a single-series bar chart with a fixed y axis and one colour per bar; an empty row
     * list shows one zero-height bar labelled no data.
     */
    private BarChart<String, Number> barChart(String title, List<PairRow> rows) {
        CategoryAxis x = new CategoryAxis();
        NumberAxis y = new NumberAxis();
        x.setTickLabelRotation(0);
        x.setTickLabelGap(8);

        int maxValue = 0;
        for (PairRow r : rows) {
            if (r.value > maxValue) {
                maxValue = r.value;
            }
        }

        // Rounds the largest value up to a multiple of 5, with tick 1 up to 10 and about five
        // ticks above. For example, 7 gives 10 with tick 1, 12 gives 15 with tick 3, 23 gives 25
        // with tick 5, and 0 or 1 gives 1.
        int upperBound = maxValue <= 1 ? 1 : ((int) Math.ceil(maxValue / 5.0) * 5);
        int tickUnit = upperBound <= 10 ? 1 : (int) Math.ceil(upperBound / 5.0);

        y.setAutoRanging(false);
        y.setLowerBound(0);
        y.setUpperBound(upperBound);
        y.setTickUnit(tickUnit);
        y.setMinorTickVisible(false);
        y.setTickMarkVisible(false);
        // Tick labels show whole numbers only; the reverse parse maps unparseable text to 0
        // through parseInt.
        y.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number value) {
                return String.valueOf(value.intValue());
            }

            @Override
            public Number fromString(String string) {
                return parseInt(string);
            }
        });

        BarChart<String, Number> chart = new BarChart<>(x, y);
        chart.setLegendVisible(false);
        chart.setTitle(title);
        chart.setAnimated(false);
        chart.setVerticalGridLinesVisible(false);
        chart.setHorizontalGridLinesVisible(true);
        chart.setCategoryGap(26);
        chart.setBarGap(6);
        chart.setMinHeight(245);
        chart.setPrefHeight(245);
        chart.setMaxWidth(Double.MAX_VALUE);
        chart.getStyleClass().add("ViolationStatisticsController-moved-style-011");
        applyInlineStyle(chart, "ViolationStatisticsController-moved-style-011");

        x.getStyleClass().add("ViolationStatisticsController-moved-style-012");
        applyInlineStyle(x, "ViolationStatisticsController-moved-style-012");
        y.getStyleClass().add("ViolationStatisticsController-moved-style-013");
        applyInlineStyle(y, "ViolationStatisticsController-moved-style-013");

        XYChart.Series<String, Number> s = new XYChart.Series<>();
        if (rows.isEmpty()) {
            s.getData().add(new XYChart.Data<>("لا يوجد بيانات", 0));
        } else {
            for (PairRow r : rows) {
                s.getData().add(new XYChart.Data<>(shortText(r.label, 18), r.value));
            }
        }
        // Hidden until the deferred pass below has coloured the bars, so the chart is never shown
        // with default colours.
        chart.setOpacity(0);
        chart.getData().add(s);

        String[] colors = {"#2563eb", "#06b6d4", "#8b5cf6", "#f59e0b", "#ef4444", "#10b981", "#ec4899", "#64748b"};
        for (int i = 0; i < s.getData().size(); i++) {
            final int index = i;
            XYChart.Data<String, Number> item = s.getData().get(i);
            // Bar nodes are created when the series is attached, so a listener colours each one as
            // it appears; the colour cycles every eight bars by index.
            item.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    String barStyleClass = rows.isEmpty() ? "statistics-bar-empty" : "statistics-bar-color-" + (index % colors.length);
                    newNode.getStyleClass().add(barStyleClass);
                    applyInlineStyle(newNode, barStyleClass);
                }
            });
        }

        // Runs after the chart has CSS and layout, so the plot background and any bar node not
        // caught by the listeners exist and can be styled before the chart is shown.
        Platform.runLater(() -> {
            chart.applyCss();
            chart.layout();

            Node plot = chart.lookup(".chart-plot-background");
            if (plot != null) {
                plot.getStyleClass().add("ViolationStatisticsController-moved-style-014");
                applyInlineStyle(plot, "ViolationStatisticsController-moved-style-014");
            }

            for (int i = 0; i < s.getData().size(); i++) {
                XYChart.Data<String, Number> d = s.getData().get(i);
                if (d.getNode() != null) {
                    String barStyleClass = rows.isEmpty() ? "statistics-bar-empty" : "statistics-bar-color-" + (i % colors.length);
                    d.getNode().getStyleClass().add(barStyleClass);
                    applyInlineStyle(d.getNode(), barStyleClass);
                }
            }

            chart.setOpacity(1);
        });
        return chart;
    }

    /**
     * Counts behaviour records per saf and fasel pair, labelled as saf / fasel with placeholders
     * for missing values; the five largest counts are kept.
     */
    private List<PairRow> mostViolationClasses() {
        StringBuilder sql = new StringBuilder(
                "SELECT COALESCE(s.saf_name,'غير محدد') || ' / ' || COALESCE(f.fasel_num,'-'), COUNT(*) "
                        + "FROM behavior_records br "
                        + "JOIN student_details sd ON sd.id=br.student_detail_id "
                        + "LEFT JOIN safs s ON s.saf_id=sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id "
                        + "WHERE 1=1"
        );
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "br.violation_date");
        appendStudentFilters(sql, params);
        // تجميع المخالفات حسب (الصف/الفصل) مع ترتيب حسب العدد الأعلى ولأول خمسة فقط.
        sql.append(" GROUP BY s.saf_name, f.fasel_num ORDER BY COUNT(*) DESC LIMIT 5");
        return queryRows(sql.toString(), params);
    }

    /**
     * نسبة الطلاب المرتكبين للمخالفات لكل (صف/فصل)، لأول خمسة فقط.
     * يعتمد على جدول student_details، ويُحسب الطالب مخالفًا بوجود سطر واحد على الأقل
     * في behavior_records ضمن نطاق البحث (شروط النطاق داخل الربط حتى يبقى كل طلاب الفصل في المقام).
     */
    private List<PairRow> violatingStudentsPercentByClass() {
        // Starts from all students, so each class's denominator counts every student in it; a
        // behaviour record joins only if it matches the filters appended to its ON clause.
        StringBuilder sql = new StringBuilder(
                "SELECT COALESCE(s.saf_name,'غير محدد') || ' / ' || COALESCE(f.fasel_num,'-'), "
                        + "ROUND((COUNT(DISTINCT br.student_detail_id) * 100.0) / COUNT(DISTINCT sd.id)) AS percent_value "
                        + "FROM student_details sd "
                        + "LEFT JOIN safs s ON s.saf_id=sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id=sd.fasel_id "
                        + "LEFT JOIN behavior_records br ON br.student_detail_id=sd.id "
        );

        List<Object> params = new ArrayList<>();
        // These conditions are appended directly after the LEFT JOIN, so they become part of its
        // ON clause and drop only non-matching records, not the students who have none.
        if (!isSearchByTermPeriod()) {
            sql.append(" AND br.violation_date BETWEEN ? AND ? ");
            params.add(fromDateText());
            params.add(toDateText());
        } else {
            int termOrder = selectedTermOrder();
            String periodName = selectedPeriodName();
            if (termOrder > 0) {
                sql.append(" AND br.term_order = ? ");
                params.add(termOrder);
            }
            if (!periodName.isEmpty()) {
                sql.append(" AND br.period_name = ? ");
                params.add(periodName);
            }
        }

        // The WHERE starts only after the join conditions, so the saf and fasel filters below
        // restrict students rather than records.
        sql.append(" WHERE 1=1 ");

        appendStudentFilters(sql, params);
        // Numerator and denominator are distinct students; for example, 6 of 30 gives 20, and 7 of
        // 30 gives 23.33, which rounds to 23. Classes with no violating student are dropped, and
        // queryRows reads the result as an int.
        sql.append(" GROUP BY s.saf_name, f.fasel_num HAVING COUNT(DISTINCT br.student_detail_id) > 0 ORDER BY percent_value DESC, s.saf_order ASC, f.fasel_num ASC LIMIT 5");
        return queryRows(sql.toString(), params);
    }

    /**
     * One row per student_details id, so students with the same name stay separate; ordering is by
     * violation count, then highest degree, then name, with at most 50 rows.
     */
    private ObservableList<RiskRow> violationStudentRows() {
        ObservableList<RiskRow> list = FXCollections.observableArrayList();
        StringBuilder sql = new StringBuilder(
                "SELECT st.student_name, COALESCE(s.saf_name,''), COALESCE(f.fasel_num,''), "
                        + "COUNT(*) AS violation_count, "
                        + "COALESCE(MAX(br.violation_degree),0) AS max_degree, "
                        + "COALESCE(SUM(br.deducted_points),0) AS deducted "
                        + "FROM behavior_records br "
                        + "JOIN student_details sd ON sd.id = br.student_detail_id "
                        + "JOIN students st ON st.student_id = sd.student_id "
                        + "LEFT JOIN safs s ON s.saf_id = sd.saf_id "
                        + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                        + "WHERE 1=1"
        );
        List<Object> params = new ArrayList<>();
        appendDateFilter(sql, params, "br.violation_date");
        appendStudentFilters(sql, params);
        sql.append(" GROUP BY sd.id, st.student_name, s.saf_name, f.fasel_num ORDER BY violation_count DESC, max_degree DESC, st.student_name ASC LIMIT 50");

        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Aggregates are read by alias and the name, saf and fasel columns by
                    // position; RiskRow turns the numbers into text for the String columns.
                    int violationCount = rs.getInt("violation_count");
                    int maxDegree = rs.getInt("max_degree");
                    int deducted = rs.getInt("deducted");
                    list.add(new RiskRow(
                            rs.getString(1),
                            rs.getString(2),
                            rs.getString(3),
                            violationCount,
                            maxDegree,
                            deducted
                    ));
                }
            }
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

        return list;
    }

    /**
     * Columns bind to RiskRow getters through PropertyValueFactory, so each property string must
     * match a getter name exactly, for example safName and getSafName.
     */
    private TableView<RiskRow> violationStudentsTable() {
        TableView<RiskRow> table = new TableView<>();
        table.setItems(violationStudentRows());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("لا توجد مخالفات ضمن نطاق البحث"));
        table.getStyleClass().add("ViolationStatisticsController-moved-style-017");
        applyInlineStyle(table, "ViolationStatisticsController-moved-style-017");

        TableColumn<RiskRow, String> numberCol = new TableColumn<>("الرقم");
        // The row number is the row's position in the item list plus one; RiskRow does not
        // override equals, so indexOf finds the same object.
        numberCol.setCellValueFactory(cellData -> new SimpleStringProperty(String.valueOf(table.getItems().indexOf(cellData.getValue()) + 1)));
        numberCol.setPrefWidth(55);
        numberCol.setStyle("-fx-alignment: CENTER;");
        table.getColumns().add(numberCol);

        TableColumn<RiskRow, String> studentNameCol = new TableColumn<>("اسم الطالب/ة");
        studentNameCol.setCellValueFactory(new PropertyValueFactory<>("studentName"));
        studentNameCol.setPrefWidth(220);
        studentNameCol.setStyle("-fx-alignment: CENTER-LEFT;");
        table.getColumns().add(studentNameCol);

        addColumn(table, "الصف", "safName", 150);
        addColumn(table, "الفصل", "faselNum", 70);
        addColumn(table, "المخالفات", "behaviorCount", 80);
        addColumn(table, "أعلى درجة", "maxDegree", 80);
        addColumn(table, "الحسم", "deducted", 80);
        return table;
    }

    /**
     * بطاقة عامة لإحصاءات الصفوف (الأكثر مخالفة).
     * تعرض قائمة بأسماء الصفوف/الفصول مع العدد.
     */
    private VBox classesStatsCard(String titleText, List<PairRow> rows, String bgColor, String textColor, String accentColor) {
        VBox box = new VBox(9);
        box.setPadding(new Insets(14));
        box.getStyleClass().add("statistics-controller-card");
        applyInlineStyle(box, "statistics-controller-card");
        box.setMaxWidth(Double.MAX_VALUE);

        Label title = new Label(titleText);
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

        // As in miniList, max starts at 1 so all-zero rows do not divide by zero.
        int max = 1;
        for (PairRow r : rows) {
            if (r.value > max) {
                max = r.value;
            }
        }

        for (PairRow r : rows) {
            HBox row = new HBox(8);
            row.setAlignment(Pos.CENTER_RIGHT);

            Label value = new Label(String.valueOf(r.value));
            value.setAlignment(Pos.CENTER);
            value.setMinWidth(42);
            String valueStyleClass = "الفصول الأكثر غيابًا".equals(titleText) ? "statistics-class-value-absence" : "statistics-class-value-violation";
            value.getStyleClass().add(valueStyleClass);
            applyInlineStyle(value, valueStyleClass);

            ProgressBar bar = new ProgressBar((double) r.value / max);
            bar.setPrefHeight(10);
            bar.setMaxWidth(Double.MAX_VALUE);
            String barStyleClass = "الفصول الأكثر غيابًا".equals(titleText) ? "statistics-class-bar-absence" : "statistics-class-bar-violation";
            bar.getStyleClass().add(barStyleClass);
            applyInlineStyle(bar, barStyleClass);

            Label name = new Label(shortText(r.label, 24));
            name.setMinWidth(125);
            name.getStyleClass().add("ViolationStatisticsController-moved-style-016");
            applyInlineStyle(name, "ViolationStatisticsController-moved-style-016");

            HBox.setHgrow(bar, Priority.ALWAYS);
            row.getChildren().addAll(value, bar, name);
            box.getChildren().add(row);
        }
        return box;
    }

    /**
     * Fills the shared class card with the top five saf / fasel pairs by violation count, using
     * the violation styling because its title differs from the absence title.
     */
    private VBox violationClassesCard() {
        return classesStatsCard("الفصول الأكثر مخالفات", mostViolationClasses(), "#ede9fe", "#6d28d9", "#8b5cf6");
    }

    /**
     * Adds a centred String column bound by property name to the matching RiskRow getter.
     */
    private void addColumn(TableView<RiskRow> table, String title, String prop, double width) {
        TableColumn<RiskRow, String> c = new TableColumn<>(title);
        c.setCellValueFactory(new PropertyValueFactory<>(prop));
        c.setPrefWidth(width);
        c.getStyleClass().add("ViolationStatisticsController-moved-style-019");
        applyInlineStyle(c, "ViolationStatisticsController-moved-style-019");
        table.getColumns().add(c);
    }

    /**
     * Any failure, including null or non-numeric text, gives 0 instead of an exception.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Cuts to max characters and adds an ellipsis; for example, "abcdef" with max 3 gives "abc…".
     * A null input gives an empty string.
     */
    private String shortText(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Resets stageId to 0 first, so a missing row or failed query leaves 0 and not a value from an
     * earlier call.
     */
    private void getDataFromCodeTable(Connection conn) {
        stageId = 0;
        try {
            String sql = "SELECT stage_id FROM schools ORDER BY school_id ASC LIMIT 1";
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    stageId = rs.getInt("stage_id");
                }
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Throws IllegalStateException when no dashboard is active; when called from the message
     * methods, this happens inside the runLater task.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * A title counts as a warning when it contains any of the Arabic words for alert, warning or
     * error.
     */
    private boolean isWarningTitle(String title) {
        return title != null
                && (title.contains("تنبيه")
                || title.contains("تحذير")
                || title.contains("خطأ"));
    }

    /**
     * Posts to the FX thread with runLater, so the export helpers can report results from any
     * thread.
     */
    private void showInfoMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

    /**
     * Chooses warning or info display from the title text alone, using isWarningTitle.
     */
    private void showMessageBox(String title, String message) {
        if (isWarningTitle(title)) {
            showWarningMessage(title, message);
        } else {
            showInfoMessage(title, message);
        }
    }

    /**
     * Calls the dashboard directly, with no runLater, because the caller needs the answer
     * immediately.
     */
    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    /**
     * Two equal 50 percent columns; with right-to-left orientation, column 0 and so rightNode
     * appear on the right.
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
     * Only a Region has a settable max width, so other node types keep their preferred width
     * inside the grid cell.
     */
    private void makeFullWidth(Node node) {
        if (node instanceof Region) {
            Region region = (Region) node;
            region.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(region, Priority.ALWAYS);
        }
    }

    /**
     * Reruns every query and builds a new tree on each call: first row degree chart and top
     * violations, second row class percentage and most-violating classes, then the student table.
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

        Node behaviorDegreeChart = section("المخالفات حسب الدرجة", barChart("", behaviorByDegree()));
        Node topViolationsList = miniList("أكثر المخالفات تكرارًا", topViolations());
        GridPane firstRow = twoColumnRow(behaviorDegreeChart, topViolationsList);

        Node violationPercentChart = section("نسبة الطلاب مرتكبي المخالفات حسب الفصل", barChart("", violatingStudentsPercentByClass()));
        Node violationClasses = violationClassesCard();
        GridPane secondRow = twoColumnRow(violationPercentChart, violationClasses);

        TableView<RiskRow> table = violationStudentsTable();
        table.setMinHeight(260);
        table.setPrefHeight(300);

        root.getChildren().addAll(
                firstRow,
                secondRow,
                section("الطلاب الأكثر تسجيلًا للمخالفات", table)
        );

        // setAll replaces the previous tree in one step, so old charts and tables are discarded
        // rather than kept alongside the new ones.
        StatisticsContentPane.getChildren().setAll(root);
    }

    /**
     * TableColumnBase is not a Node, so columns need this separate overload; the merge rules match
     * appendInlineStyle.
     */
    private void applyInlineStyle(TableColumnBase<?, ?> column, String styleClass) {
        if (column == null || styleClass == null) {
            return;
        }

        String style = inlineStyleFor(styleClass);
        if (style.isEmpty()) {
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
     * Looks up the inline declarations for a class name and appends them; unknown names map to an
     * empty string and change nothing.
     */
    private void applyInlineStyle(Node node, String styleClass) {
        if (node == null || styleClass == null) {
            return;
        }

        String style = inlineStyleFor(styleClass);
        if (style.isEmpty()) {
            return;
        }

        appendInlineStyle(node, style);
    }

    /**
     * Skips a declaration that is already present, so repeated calls for the same class leave the
     * style unchanged. Otherwise it joins with a semicolon: for example, "a: 1" plus a new style
     * gives "a: 1; " followed by the new style.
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
     * Maps each style class name used in this controller to inline CSS, which JavaFX applies over
     * stylesheet rules for that node; any name not listed returns an empty string.
     */
    private String inlineStyleFor(String styleClass) {
        switch (styleClass) {
            case "ViolationStatisticsController-moved-style-001":
                return "-fx-padding: 0 8 0 8 !important; -fx-min-width: 34 !important; -fx-pref-width: 34 !important; -fx-max-width: 34 !important; -fx-background-color: transparent !important;";
            case "ViolationStatisticsController-moved-style-002":
                return "-fx-background-color: #374151 !important; -fx-padding: 4 !important;";
            case "ViolationStatisticsController-moved-style-003":
                return "-fx-text-fill: #1F2A44 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-004":
                return "-fx-text-fill: #E67E22 !important; -fx-font-size: 10px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-005":
                return "-fx-text-fill: #1F2A44 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-006":
                return "-fx-text-fill: #E67E22 !important; -fx-font-size: 10px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-007":
                return "-fx-text-fill: #F05A28 !important; -fx-font-size: 16px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-008":
                return "-fx-background-color: #fee2e2 !important; -fx-text-fill: #b91c1c !important; -fx-background-radius: 30 !important; -fx-font-weight: bold !important; -fx-padding: 3 8 !important;";
            case "ViolationStatisticsController-moved-style-009":
                return "-fx-accent: #ef4444 !important;";
            case "ViolationStatisticsController-moved-style-010":
                return "-fx-text-fill: #334155 !important; -fx-font-size: 12px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-011":
                return "-fx-background-color: transparent !important; -fx-padding: 2 6 0 6 !important;";
            case "ViolationStatisticsController-moved-style-012":
                return "-fx-tick-label-fill: #475569 !important; -fx-font-size: 11px !important;";
            case "ViolationStatisticsController-moved-style-013":
                return "-fx-tick-label-fill: #64748b !important; -fx-font-size: 11px !important;";
            case "ViolationStatisticsController-moved-style-014":
                return "-fx-background-color: #f8fafc !important; -fx-background-radius: 14 !important;";
            case "ViolationStatisticsController-moved-style-015":
                return "-fx-background-color: transparent !important; -fx-padding: 0 6 0 6 !important;";
            case "ViolationStatisticsController-moved-style-016":
                return "-fx-text-fill: #334155 !important; -fx-font-size: 12px !important; -fx-font-weight: bold !important;";
            case "ViolationStatisticsController-moved-style-017":
                return "-fx-background-color: white !important; -fx-background-radius: 14 !important; -fx-border-color: #e5edf7 !important; -fx-border-radius: 14 !important;";
            case "ViolationStatisticsController-moved-style-018":
                return "-fx-alignment: CENTER !important;";
            case "ViolationStatisticsController-moved-style-019":
                return "-fx-alignment: CENTER !important;";
            case "statistics-controller-sub":
                return "-fx-text-fill: #64748b !important; -fx-font-size: 12px !important;";
            case "statistics-controller-card":
                return "-fx-background-color: white !important; -fx-background-radius: 18 !important; -fx-border-color: #d9e3f0 !important; -fx-border-radius: 18 !important; -fx-effect: dropshadow(gaussian, rgba(30,64,105,0.08), 14, 0.14, 0, 4) !important;";
            case "statistics-controller-title":
                return "-fx-text-fill: #10233f !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important;";
            case "statistics-controller-root-bg":
                return "-fx-background-color: linear-gradient(to bottom, #f7fbff, #eef5fc) !important; -fx-background-radius: 22 !important; -fx-border-color: #d9e3f0 !important; -fx-border-radius: 22 !important;";
            case "statistics-bar-empty":
                return "-fx-bar-fill: #cbd5e1; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-0":
                return "-fx-bar-fill: #2563eb; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-1":
                return "-fx-bar-fill: #06b6d4; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-2":
                return "-fx-bar-fill: #8b5cf6; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-3":
                return "-fx-bar-fill: #f59e0b; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-4":
                return "-fx-bar-fill: #ef4444; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-5":
                return "-fx-bar-fill: #10b981; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-6":
                return "-fx-bar-fill: #ec4899; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-bar-color-7":
                return "-fx-bar-fill: #64748b; -fx-background-radius: 10 10 0 0; -fx-effect: dropshadow(gaussian, rgba(15,23,42,0.14), 8, 0.18, 0, 2);";
            case "statistics-pie-empty":
                return "-fx-pie-color: #cbd5e1; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-0":
                return "-fx-pie-color: #2563eb; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-1":
                return "-fx-pie-color: #06b6d4; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-2":
                return "-fx-pie-color: #10b981; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-3":
                return "-fx-pie-color: #f59e0b; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-4":
                return "-fx-pie-color: #ef4444; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-5":
                return "-fx-pie-color: #8b5cf6; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-6":
                return "-fx-pie-color: #ec4899; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-color-7":
                return "-fx-pie-color: #64748b; -fx-border-color: white; -fx-border-width: 2;";
            case "statistics-pie-effect":
                return "-fx-effect: dropshadow(gaussian, rgba(15,23,42,0.12), 10, 0.18, 0, 3);";
            case "statistics-class-value-absence":
                return "-fx-background-color: #eff6ff !important; -fx-text-fill: #1d4ed8 !important; -fx-background-radius: 30 !important; -fx-font-weight: bold !important; -fx-padding: 3 8 !important;";
            case "statistics-class-value-violation":
                return "-fx-background-color: #ede9fe !important; -fx-text-fill: #6d28d9 !important; -fx-background-radius: 30 !important; -fx-font-weight: bold !important; -fx-padding: 3 8 !important;";
            case "statistics-class-bar-absence":
                return "-fx-accent: #2563eb !important;";
            case "statistics-class-bar-violation":
                return "-fx-accent: #8b5cf6 !important;";
            default:
                return "";
        }
    }

    /**
     * Label and count pair shared by the charts, lists and cards; the value is the second SQL
     * column read as an int.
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
     * Public with public getters because PropertyValueFactory reads the table values by
     * reflection; numbers are stored as text to match the String columns.
     */
    public static class RiskRow {
        private final String studentName;
        private final String safName;
        private final String faselNum;
        private final String behaviorCount;
        private final String maxDegree;
        private final String deducted;

        /**
         * Saf and fasel arrive as text, empty when missing because of the query's COALESCE; the
         * three counts are converted with String.valueOf.
         */
        public RiskRow(String studentName, String safName, String faselNum, int behaviorCount, int maxDegree, int deducted) {
            this.studentName = studentName;
            this.safName = safName;
            this.faselNum = faselNum;
            this.behaviorCount = String.valueOf(behaviorCount);
            this.maxDegree = String.valueOf(maxDegree);
            this.deducted = String.valueOf(deducted);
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

        public String getBehaviorCount() {
            return behaviorCount;
        }

        public String getMaxDegree() {
            return maxDegree;
        }

        public String getDeducted() {
            return deducted;
        }
    }
}
