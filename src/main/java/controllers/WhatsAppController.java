/*
 * Lists the students marked absent, with either of the two absence statuses, on a chosen date and
 * sends each one's guardian a WhatsApp notice built from a template, in a background batch. Rows
 * are read from SQLite into an observable list, and a filtered list over it is what the table, the
 * search box, the selection counters and the template preview all use. A send checks the whatsapp
 * log table for earlier sends on the same date, writes one pending log row per message, and hands
 * the batch to WhatsAppService. The service's progress callback updates both those log rows and an
 * in-window progress overlay. The date picker and the dates inside messages use the Hijrah
 * calendar. The custom template is loaded from and saved to WhatsAppSavedContentStore through an
 * overlay editor that requires the student-name placeholder.
 */
package controllers;

import helpers.whatsapp.WhatsAppSavedContentStore;
import helpers.whatsapp.WhatsAppService;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.chrono.HijrahChronology;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

import main.SqliteConnection;

/**
 * FXML controller whose state is rows, filteredRows and customWhatsAppMessage. All of it is read
 * and written on the FX thread, except inside the send task, which only works on copies and posts
 * its UI updates back with Platform.runLater.
 */
public class WhatsAppController implements Initializable {

    /**
     * Root container; the progress overlay built by WhatsAppBatchProgressOverlay is pushed onto
     * and removed from its children.
     */
    @FXML private StackPane stackPane;
    @FXML private DatePicker notificationDatePicker;
    @FXML private TextField searchField;
    @FXML private Label totalAbsentLabel;
    @FXML private Label selectedCountLabel;
    /**
     * Counts rows with no phone across the whole loaded list, not just the rows the search leaves
     * visible.
     */
    @FXML private Label missingPhoneLabel;

    /**
     * Shows filteredRows, so sorting, selection and select-all work only on the rows that pass the
     * current search.
     */
    @FXML private TableView<AbsentNotificationRow> absentStudentsTable;
    @FXML private TableColumn<AbsentNotificationRow, Boolean> selectColumn;
    @FXML private TableColumn<AbsentNotificationRow, String> studentNameColumn;
    @FXML private TableColumn<AbsentNotificationRow, String> classColumn;
    @FXML private TableColumn<AbsentNotificationRow, String> statusColumn;
    @FXML private TableColumn<AbsentNotificationRow, String> phoneColumn;
    @FXML private TableColumn<AbsentNotificationRow, String> readinessColumn;

    @FXML private Button selectAllButton;
    @FXML private Button sendButton;
    @FXML private Button messageTextButton;

    /**
     * Backdrop of the template editor; hidden at setup, shown by showMessageTextEditor and hidden
     * by save or cancel.
     */
    @FXML private StackPane messageTextOverlay;
    @FXML private VBox messageTextDialog;
    /**
     * Holds the draft template only; the draft becomes customWhatsAppMessage only after
     * saveMessageTextEdit stores it.
     */
    @FXML private TextArea customWhatsAppMessageArea;
    @FXML private Label messageTextCounterLabel;
    @FXML private Label messageTextPreviewLabel;
    @FXML private Button studentNameVariableButton;
    @FXML private Button gradeVariableButton;
    @FXML private Button sectionVariableButton;
    @FXML private Button dateVariableButton;
    @FXML private Button statusVariableButton;
    @FXML private Button cancelMessageTextButton;
    @FXML private Button saveMessageTextButton;

    /**
     * The limit is counted in Unicode code points, not UTF-16 chars, so an emoji counts as one;
     * both the text listener and insertMessageVariable enforce it.
     */
    private static final int CUSTOM_MESSAGE_MAX_CHARS = 1000;

        /**
         * Committed template used for sending. An empty value means renderTemplateWithValues falls
         * back to its built-in default text. It is set at startup and changes only on a successful
         * save.
         */
        private String customWhatsAppMessage = "";

    /**
     * Placeholder tokens are replaced literally, every occurrence, by renderTemplateWithValues. A
     * non-blank template must contain this student-name token before it can be saved or sent.
     */
    private static final String VAR_STUDENT_NAME = "{اسم_الطالب}";

    private static final String VAR_GRADE = "{الصف}";

    private static final String VAR_SECTION = "{الفصل}";

    /**
     * Replaced by the attendance date in HIJRI_DATE form followed by a Hijri suffix, not by the
     * Gregorian date.
     */
    private static final String VAR_DATE = "{التاريخ}";

    private static final String VAR_STATUS = "{الحالة}";

    /**
     * Every absence row for the selected date; loadAbsentees clears and refills it, and each row
     * carries a selection listener that refreshes counters and preview.
     */
    private final ObservableList<AbsentNotificationRow> rows = FXCollections.observableArrayList();
    /**
     * Built in initialize, so it is null before that; that is why applySearch, updateCounters and
     * findPreviewRow check it.
     */
    private FilteredList<AbsentNotificationRow> filteredRows;

    private static final DateTimeFormatter DISPLAY_DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Formats a date as year/month/day in the Hijrah calendar. The pattern is all numeric, so the
     * locale does not add month names.
     */
    private static final DateTimeFormatter HIJRI_DATE =
            DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.ENGLISH)
                    .withChronology(HijrahChronology.INSTANCE);

    /**
     * The order matters. setupNotificationDatePicker sets today's date before the value listener
     * is attached, so no load fires early. filteredRows must exist before the first loadAbsentees,
     * and the saved template is loaded before the editor is wired so the first preview uses it.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        configureTable();
        setupNotificationDatePicker();

        // Every date change reloads the absence rows from the database, which also drops any
        // current selection.
        notificationDatePicker.valueProperty()
                .addListener((observable, oldValue, newValue) -> loadAbsentees());

        // Starts by accepting every row; applySearch later swaps in a predicate built from the
        // search text.
        filteredRows = new FilteredList<>(rows, row -> true);
        absentStudentsTable.setItems(filteredRows);

        // Re-filters on every keystroke; there is no delay or minimum length.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> applySearch(newValue));

        loadSavedCustomWhatsAppMessage();
        setupMessageTextEditor();

        loadAbsentees();
    }

    /**
     * Each control is null-checked so the screen still works when the FXML omits part of the
     * editor. Buttons are bound to their handlers here rather than in the FXML.
     */
    private void setupMessageTextEditor() {
        if (messageTextOverlay != null) {
            messageTextOverlay.setManaged(true);
            messageTextOverlay.setVisible(false);
            // Only a click on the backdrop itself cancels; clicks inside the dialog have a child
            // node as target and pass through.
            messageTextOverlay.setOnMouseClicked(event -> {
                if (event.getTarget() == messageTextOverlay) {
                    cancelMessageTextEdit();
                }
            });
        }

        if (customWhatsAppMessageArea != null) {
            // The TextArea's internal .content and .scroll-pane nodes exist only after its skin is
            // built, so the lookups are deferred to the next pulse; a null lookup just skips that
            // styling.
            javafx.application.Platform.runLater(() -> {
                Node content = customWhatsAppMessageArea.lookup(".content");
                if (content != null) {
                    content.setStyle("-fx-background-color: #f8fbff;" +
                            "-fx-background-insets: 0;" +
                            "-fx-background-radius: 0;" +
                            "-fx-border-color: transparent;" +
                            "-fx-border-width: 0;");
                }

                Node scrollPane = customWhatsAppMessageArea.lookup(".scroll-pane");
                if (scrollPane != null) {
                    scrollPane.setStyle("-fx-background-color: transparent;" +
                            "-fx-background-insets: 0;" +
                            "-fx-border-color: transparent;" +
                            "-fx-border-width: 0;");
                }
            });

            // Counts code points rather than length(). When the text grows past the limit, it cuts
            // it back and returns; setText fires this listener again with the shorter text, and
            // that second pass updates counter and preview. Example: pasting to reach 1005 code
            // points keeps the first 1000 and puts the caret at the end.
            customWhatsAppMessageArea.textProperty().addListener((observable, oldValue, newValue) -> {
                String value = newValue == null ? "" : newValue;
                int charCount = value.codePointCount(0, value.length());
                if (charCount > CUSTOM_MESSAGE_MAX_CHARS) {
                    // offsetByCodePoints gives the char index after the 1000th code point, so a
                    // surrogate pair is never split.
                    int endIndex = value.offsetByCodePoints(0, CUSTOM_MESSAGE_MAX_CHARS);
                    String limitedValue = value.substring(0, endIndex);
                    customWhatsAppMessageArea.setText(limitedValue);
                    customWhatsAppMessageArea.positionCaret(limitedValue.length());
                    return;
                }
                updateMessageTextCounter(charCount);
                updateMessageTextPreview();
            });

            // Seeds the counter with the area's current text, because the listener fires only on
            // later changes.
            updateMessageTextCounter(customWhatsAppMessageArea.getText() == null ? 0 : customWhatsAppMessageArea.getText().codePointCount(0, customWhatsAppMessageArea.getText().length()));
        }

        if (studentNameVariableButton != null) {
            studentNameVariableButton.setOnAction(event -> insertMessageVariable(VAR_STUDENT_NAME));
        }
        if (gradeVariableButton != null) {
            gradeVariableButton.setOnAction(event -> insertMessageVariable(VAR_GRADE));
        }
        if (sectionVariableButton != null) {
            sectionVariableButton.setOnAction(event -> insertMessageVariable(VAR_SECTION));
        }
        if (dateVariableButton != null) {
            dateVariableButton.setOnAction(event -> insertMessageVariable(VAR_DATE));
        }
        if (statusVariableButton != null) {
            statusVariableButton.setOnAction(event -> insertMessageVariable(VAR_STATUS));
        }
        updateMessageTextPreview();

        if (messageTextButton != null) {
            messageTextButton.setOnAction(event -> showMessageTextEditor());
        }

        if (cancelMessageTextButton != null) {
            cancelMessageTextButton.setOnAction(event -> cancelMessageTextEdit());
        }

        if (saveMessageTextButton != null) {
            saveMessageTextButton.setOnAction(event -> saveMessageTextEdit());
        }
    }

    /**
     * Inserts a placeholder token at the caret and puts the caret just after it. A null or empty
     * token, or no editor, does nothing.
     */
    private void insertMessageVariable(String variable) {
        if (customWhatsAppMessageArea == null || variable == null || variable.isEmpty()) {
            return;
        }

        String current = customWhatsAppMessageArea.getText();
        if (current == null) {
            current = "";
        }

        int currentCount = current.codePointCount(0, current.length());
        int variableCount = variable.codePointCount(0, variable.length());
        // An insert that would pass the limit is refused outright rather than truncated, so a
        // token is never left half inserted. Example: 995 code points plus a 7-code-point token is
        // rejected.
        if (currentCount + variableCount > CUSTOM_MESSAGE_MAX_CHARS) {
            return;
        }

        // Caret and insert offsets are UTF-16 positions, which is why the caret moves by
        // variable.length() and not by the code-point count.
        int caret = customWhatsAppMessageArea.getCaretPosition();
        customWhatsAppMessageArea.insertText(caret, variable);
        customWhatsAppMessageArea.requestFocus();
        customWhatsAppMessageArea.positionCaret(caret + variable.length());
    }

    /**
     * Renders the draft, or the default text when the draft is blank, against a sample row so the
     * user sees the final message. With no rows at all it fills in generic placeholder labels
     * instead of real values.
     */
    private void updateMessageTextPreview() {
        if (messageTextPreviewLabel == null) {
            return;
        }

        String draft = customWhatsAppMessageArea == null ? "" : customWhatsAppMessageArea.getText();
        // Uses the picker's date, or today when there is no picker or no value, matching what
        // handleSend will use.
        LocalDate date = notificationDatePicker == null ? LocalDate.now() : notificationDatePicker.getValue();
        if (date == null) {
            date = LocalDate.now();
        }

        // findPreviewRow prefers a selected visible row, so the preview follows what the user is
        // about to send.
        AbsentNotificationRow previewRow = findPreviewRow();
        if (previewRow == null) {
            messageTextPreviewLabel.setText(renderTemplateWithValues(
                    draft,
                    "اسم الطالب/ة",
                    "الصف",
                    "الفصل",
                    date,
                    "حالة الغياب",
                    "اسم المدرسة"
            ));
            return;
        }

        String schoolName = "اسم المدرسة";
        // Only the default text includes the school name, so the database is queried only when the
        // draft is blank. A lookup failure keeps the generic school label. This runs on every
        // selection change while the draft is blank.
        if (draft == null || draft.isBlank()) {
            try {
                schoolName = loadSchoolName();
            } catch (Exception ignored) {
                schoolName = "اسم المدرسة";
            }
        }

        messageTextPreviewLabel.setText(renderMessageTemplate(draft, previewRow, date, schoolName));
    }

    /**
     * Looks in order for the first selected visible row, then the first visible row, then the
     * first row in the full list when the search hides everything. It returns null only when no
     * rows are loaded.
     */
    private AbsentNotificationRow findPreviewRow() {
        if (filteredRows != null) {
            for (AbsentNotificationRow row : filteredRows) {
                if (row != null && row.isSelected()) {
                    return row;
                }
            }
            if (!filteredRows.isEmpty()) {
                return filteredRows.get(0);
            }
        }
        // Reached when filteredRows is null or the search hides every row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Shows the limit first and then the current count.
     */
    private void updateMessageTextCounter(int count) {
        if (messageTextCounterLabel != null) {
            messageTextCounterLabel.setText(CUSTOM_MESSAGE_MAX_CHARS + " / " + count);
        }
    }

    /**
     * Always reloads the committed template into the area, so an unsaved draft from an earlier
     * visit is discarded. Focus and caret are deferred until after the overlay is shown so the
     * area can take focus.
     */
    private void showMessageTextEditor() {
        if (messageTextOverlay == null || customWhatsAppMessageArea == null) {
            return;
        }

        customWhatsAppMessageArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // setText fires the text listener, which refreshes counter and preview for the loaded
        // template.
        customWhatsAppMessageArea.setText(customWhatsAppMessage == null ? "" : customWhatsAppMessage);
        messageTextOverlay.setVisible(true);
        messageTextOverlay.toFront();
        // Caret goes to the end of the text so typing continues the existing message.
        javafx.application.Platform.runLater(() -> {
            customWhatsAppMessageArea.requestFocus();
            customWhatsAppMessageArea.positionCaret(customWhatsAppMessageArea.getLength());
        });
    }

    /**
     * Restores the committed template before hiding, so the next preview and counter reflect what
     * will actually be sent.
     */
    private void cancelMessageTextEdit() {
        if (customWhatsAppMessageArea != null) {
            customWhatsAppMessageArea.setText(customWhatsAppMessage);
        }
        hideMessageTextEditor();
    }

    /**
     * Saves the draft as the new template. A blank draft is accepted and means the built-in
     * default. A non-blank draft without the student-name token is rejected with a warning and the
     * editor stays open.
     */
    private void saveMessageTextEdit() {
        if (customWhatsAppMessageArea == null) {
            hideMessageTextEditor();
            return;
        }

        String value = customWhatsAppMessageArea.getText();
        String candidate = value == null ? "" : value;
        // Only the student-name token is required; the other tokens are optional.
        if (!candidate.isBlank() && !candidate.contains(VAR_STUDENT_NAME)) {
            showMessage(
                    Alert.AlertType.WARNING,
                    "اسم الطالب مطلوب",
                    "يجب أن يحتوي نص إشعار الغياب المخصص على متغير اسم الطالب. اضغط زر «اسم الطالب» لإدراج "
                            + VAR_STUDENT_NAME + "."
            );
            return;
        }

        // The store write comes first, and customWhatsAppMessage changes only if it succeeds. On
        // failure an error is shown and the overlay stays open with the draft intact.
        try {
            WhatsAppSavedContentStore.saveAttendanceText(candidate);
            // A whitespace-only draft is passed to the store as typed but kept in memory as empty,
            // so sending uses the default text.
            customWhatsAppMessage = candidate.isBlank() ? "" : candidate;
            hideMessageTextEditor();
        } catch (Exception ex) {
            showMessage(
                    Alert.AlertType.ERROR,
                    "تعذر حفظ نص واتساب",
                    ex.getMessage() == null ? "حدث خطأ أثناء حفظ النص في قاعدة البيانات." : ex.getMessage()
            );
        }
    }

    /**
     * A null result or any exception leaves an empty template, so sending falls back to the
     * default text instead of failing.
     */
    private void loadSavedCustomWhatsAppMessage() {
        try {
            customWhatsAppMessage = WhatsAppSavedContentStore.loadAttendanceText();
            if (customWhatsAppMessage == null) {
                customWhatsAppMessage = "";
            }
        } catch (Exception ex) {
            customWhatsAppMessage = "";
            ex.printStackTrace();
        }
    }

    private void hideMessageTextEditor() {
        if (messageTextOverlay != null) {
            messageTextOverlay.setVisible(false);
        }
    }

    /**
     * Builds a picker whose value can only be set from the calendar popup. It shows Hijri dates in
     * its field and day cells and a Hijri month range as the popup title. The popup changes are
     * reapplied whenever the popup opens or the skin is rebuilt.
     */
    private void setupNotificationDatePicker() {
        if (notificationDatePicker == null) {
            return;
        }

        notificationDatePicker.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Editing is blocked at three levels, the picker, its editor and key events on both,
        // because fromString ignores typed text.
        notificationDatePicker.setEditable(false);

        // Lock the text field completely. The user must choose a date only from the calendar popup.
        notificationDatePicker.getEditor().setEditable(false);
        notificationDatePicker.getEditor().setFocusTraversable(false);
        notificationDatePicker.getEditor().addEventFilter(javafx.scene.input.KeyEvent.ANY,
                javafx.scene.input.KeyEvent::consume);

        // Block key input on the picker itself as well.
        notificationDatePicker.addEventFilter(javafx.scene.input.KeyEvent.ANY,
                javafx.scene.input.KeyEvent::consume);

        // toString shows the Hijri year/month/day zero-padded; a null date shows an empty field.
        notificationDatePicker.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate date) {
                if (date == null) {
                    return "";
                }
                HijrahDate hijrahDate = HijrahDate.from(date);
                return String.format("%04d/%02d/%02d",
                        hijrahDate.get(ChronoField.YEAR),
                        hijrahDate.get(ChronoField.MONTH_OF_YEAR),
                        hijrahDate.get(ChronoField.DAY_OF_MONTH)
                );
            }

            // Returns the current value unchanged, so any text reaching the converter cannot
            // change the date.
            @Override
            public LocalDate fromString(String string) {
                return notificationDatePicker.getValue();
            }
        });

        // Each day cell shows the Hijri day with the Gregorian day in its corner.
        notificationDatePicker.setDayCellFactory(picker -> createWhatsAppDateCell(notificationDatePicker));
        // Set before initialize adds the value listener, so this default does not trigger a load
        // on its own.
        notificationDatePicker.setValue(LocalDate.now());
        // The popup's cells and header exist only after it is shown, so the changes run one pulse
        // later.
        notificationDatePicker.setOnShown(e -> Platform.runLater(() ->
                customizeWhatsAppDatePickerPopup(notificationDatePicker)));
        // A new skin brings new arrow and popup nodes, so styling applied to the old ones would be
        // lost without this.
        notificationDatePicker.skinProperty().addListener((observable, oldSkin, newSkin) ->
                Platform.runLater(() -> {
                    showWhatsAppDatePickerArrow(notificationDatePicker);
                    customizeWhatsAppDatePickerPopup(notificationDatePicker);
                }));
        // Covers the first skin, which may be created before the skin listener can fire.
        Platform.runLater(() -> {
            showWhatsAppDatePickerArrow(notificationDatePicker);
            customizeWhatsAppDatePickerPopup(notificationDatePicker);
        });
    }

    /**
     * Forces the picker's arrow button visible and gives it a fixed 34-pixel width. When the skin
     * is not built yet the lookups return null and nothing happens.
     */
    private void showWhatsAppDatePickerArrow(DatePicker datePicker) {
        if (datePicker == null) {
            return;
        }

        Node arrowButton = datePicker.lookup(".arrow-button");
        Node arrow = datePicker.lookup(".arrow");
        if (arrowButton != null) {
            arrowButton.setManaged(true);
            arrowButton.setVisible(true);
            arrowButton.setStyle("-fx-padding: 0 8 0 8;"
                    + "-fx-min-width: 34;"
                    + "-fx-pref-width: 34;"
                    + "-fx-max-width: 34;"
                    + "-fx-background-color: transparent;");
        }
        if (arrow != null) {
            arrow.setManaged(true);
            arrow.setVisible(true);
            arrow.setStyle("-fx-background-color: #374151;"
                    + "-fx-padding: 4;");
        }
    }

    /**
     * Each cell shows the Hijri day number large in the centre and the Gregorian day number small
     * in the bottom-left corner, inside a fixed-size box. GRAPHIC_ONLY hides the DateCell's own
     * text.
     */
    private DateCell createWhatsAppDateCell(DatePicker ownerPicker) {
        return new DateCell() {
            private final Label hijriDay = new Label();
            private final Label gregorianDay = new Label();
            private final StackPane dayBox = new StackPane();

            {
                hijriDay.setAlignment(Pos.CENTER);
                gregorianDay.setAlignment(Pos.CENTER_LEFT);

                hijriDay.setStyle("-fx-text-fill: #1F2A44; -fx-font-size: 16px; -fx-font-weight: bold;");
                gregorianDay.setStyle("-fx-text-fill: #E67E22; -fx-font-size: 10px; -fx-font-weight: bold;");

                StackPane.setAlignment(hijriDay, Pos.CENTER);
                StackPane.setAlignment(gregorianDay, Pos.BOTTOM_LEFT);
                StackPane.setMargin(gregorianDay, new Insets(0, 0, 2, 4));

                dayBox.getChildren().addAll(hijriDay, gregorianDay);
                dayBox.setMinSize(42, 34);
                dayBox.setPrefSize(42, 34);
                // Set here and again in updateItem, because the base class update may change the
                // content display.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                // The selected state can change without an updateItem call, so the style classes
                // are recomputed here as well.
                selectedProperty().addListener((observable, oldValue, newValue) ->
                        updateWhatsAppDateCellStyle(this, getItem(), hijriDay, gregorianDay, ownerPicker));
            }

            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);

                // Clears the default text and drops the DateCell.secondaryText property entry, so
                // only the custom graphic is shown.
                setText("");
                // The property key must match exactly for remove to have an effect.
                getProperties().remove("DateCell.secondaryText");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                // Cells are reused across months, so an empty cell must also lose every custom
                // style class or it would keep the look of its earlier date.
                if (empty || item == null) {
                    setGraphic(null);
                    getStyleClass().removeAll(
                            "student-date-cell",
                            "student-date-cell-hijri-first",
                            "student-date-cell-gregorian-first",
                            "student-date-cell-dual-first",
                            "student-date-cell-today",
                            "student-date-cell-selected"
                    );
                    return;
                }

                // Both numbers come from the same LocalDate, so the Hijri and Gregorian labels
                // always describe the same day.
                HijrahDate hijrahDate = HijrahDate.from(item);
                hijriDay.setText(String.valueOf(hijrahDate.get(ChronoField.DAY_OF_MONTH)));
                gregorianDay.setText(String.valueOf(item.getDayOfMonth()));
                setGraphic(dayBox);

                updateWhatsAppDateCellStyle(this, item, hijriDay, gregorianDay, ownerPicker);
            }
        };
    }

    /**
     * Rebuilds the cell's style classes from scratch. It removes all six custom classes, adds the
     * base one, then adds at most one first-of-month class, plus today and selected as they apply.
     * Example: a date that is day 1 in the Gregorian month but day 15 in the Hijri month gets only
     * the Gregorian-first class.
     */
    private void updateWhatsAppDateCellStyle(DateCell cell, LocalDate item, Label hijriDay, Label gregorianDay, DatePicker ownerPicker) {
        if (cell == null || item == null) {
            return;
        }

        int hijriDayNumber = HijrahDate.from(item).get(ChronoField.DAY_OF_MONTH);
        int gregorianDayNumber = item.getDayOfMonth();
        // Selection is judged against the picker's value, not the cell's own selected flag, so the
        // highlight follows the chosen date.
        boolean selectedDate = ownerPicker != null
                && ownerPicker.getValue() != null
                && item.equals(ownerPicker.getValue());
        boolean todayDate = item.equals(LocalDate.now());

        cell.getStyleClass().removeAll(
                "student-date-cell",
                "student-date-cell-hijri-first",
                "student-date-cell-gregorian-first",
                "student-date-cell-dual-first",
                "student-date-cell-today",
                "student-date-cell-selected"
        );

        cell.getStyleClass().add("student-date-cell");

        // Both-first is tested before the single cases, so a date starting both months gets only
        // the dual class.
        if (hijriDayNumber == 1 && gregorianDayNumber == 1) {
            cell.getStyleClass().add("student-date-cell-dual-first");
        } else if (hijriDayNumber == 1) {
            cell.getStyleClass().add("student-date-cell-hijri-first");
        } else if (gregorianDayNumber == 1) {
            cell.getStyleClass().add("student-date-cell-gregorian-first");
        }
        if (todayDate) {
            cell.getStyleClass().add("student-date-cell-today");
        }
        if (selectedDate) {
            cell.getStyleClass().add("student-date-cell-selected");
        }

        // Inline label styles are reset each time so the text colours stay fixed whatever classes
        // the cell carries.
        hijriDay.setStyle("-fx-text-fill: #1F2A44; -fx-font-size: 16px; -fx-font-weight: bold;");
        gregorianDay.setStyle("-fx-text-fill: #E67E22; -fx-font-size: 10px; -fx-font-weight: bold;");
    }

    /**
     * Retitles the popup header now and, once per popup content node, installs filters that
     * retitle it after later mouse and key releases. A null content node, because the popup is not
     * shown yet, means nothing is done.
     */
    private void customizeWhatsAppDatePickerPopup(DatePicker datePicker) {
        Node popupContent = getWhatsAppDatePickerPopupContent(datePicker);
        if (popupContent == null) {
            return;
        }

        updateWhatsAppDatePickerPopupHeader(datePicker, popupContent);

        // The flag lives in the node's properties map, so reopening the same popup does not stack
        // duplicate filters.
        if (!Boolean.TRUE.equals(popupContent.getProperties().get("whatsappPopupHeaderInstalled"))) {
            popupContent.getProperties().put("whatsappPopupHeaderInstalled", true);

            // Month navigation rebuilds the visible cells after the event, so the header update is
            // deferred to see the new month.
            popupContent.addEventFilter(MouseEvent.MOUSE_RELEASED, event ->
                    Platform.runLater(() -> updateWhatsAppDatePickerPopupHeader(datePicker, popupContent)));
            popupContent.addEventFilter(KeyEvent.KEY_RELEASED, event ->
                    Platform.runLater(() -> updateWhatsAppDatePickerPopupHeader(datePicker, popupContent)));
        }
    }

    /**
     * Finds the popup's .date-picker-popup node. It searches the picker's own tree first, then the
     * scene of every other showing window, because the popup is shown in a window separate from
     * the picker's scene. It returns the first match in Window.getWindows() order, or null.
     */
    private Node getWhatsAppDatePickerPopupContent(DatePicker datePicker) {
        if (datePicker == null) {
            return null;
        }

        // Usually null, since the popup content is not part of the picker's own node tree.
        Node popupContent = datePicker.lookup(".date-picker-popup");
        if (popupContent != null) {
            return popupContent;
        }

        Scene scene = datePicker.getScene();
        if (scene == null || scene.getWindow() == null) {
            return null;
        }

        // The picker's own window is skipped because it was just searched through the picker
        // itself.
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

    /**
     * Replaces the popup's month/year header with a single Hijri title. The first label found
     * under .month-year-pane gets the title, and every other label there is emptied and removed
     * from layout.
     */
    private void updateWhatsAppDatePickerPopupHeader(DatePicker datePicker, Node popupContent) {
        if (popupContent == null) {
            return;
        }

        // Missing when the skin builds the header differently, in which case the header is left as
        // it is.
        Node monthYearPane = popupContent.lookup(".month-year-pane");
        if (monthYearPane == null) {
            return;
        }

        List<Label> headerLabels = new ArrayList<>();
        collectWhatsAppHeaderLabels(monthYearPane, headerLabels);
        if (headerLabels.isEmpty()) {
            return;
        }

        String title = visibleWhatsAppHijriMonthTitle(popupContent,
                datePicker == null ? null : datePicker.getValue());

        // The first label in depth-first order gets the title.
        Label mainLabel = headerLabels.get(0);
        mainLabel.setText(title);
        mainLabel.setAlignment(Pos.CENTER);
        mainLabel.setMaxWidth(Double.MAX_VALUE);
        mainLabel.setStyle("-fx-text-fill: #F05A28; -fx-font-size: 16px; -fx-font-weight: bold;");
        mainLabel.setVisible(true);
        mainLabel.setManaged(true);

        // Keep a single centered title; hide the remaining header labels.
        for (int i = 1; i < headerLabels.size(); i++) {
            headerLabels.get(i).setText("");
            headerLabels.get(i).setVisible(false);
            headerLabels.get(i).setManaged(false);
        }
    }

    /**
     * Depth-first walk that collects Labels in child order. It does not descend into a Label, so a
     * label's own internal nodes are never collected.
     */
    private void collectWhatsAppHeaderLabels(Node node, List<Label> labels) {
        if (node == null) {
            return;
        }

        if (node instanceof Label) {
            labels.add((Label) node);
            return;
        }

        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collectWhatsAppHeaderLabels(child, labels);
            }
        }
    }

    /**
     * Works out which Gregorian month the popup shows from its visible day cells, then titles it
     * with the Hijri months that span that month's visible days. Example: a grid from Jan 29 to
     * Mar 10 has most cells in February, so the title covers the Hijri months of the first and
     * last February dates shown.
     */
    private String visibleWhatsAppHijriMonthTitle(Node popupContent, LocalDate fallbackDate) {
        List<LocalDate> visibleDates = new ArrayList<>();

        // Reads the LocalDate each day cell is displaying; cells with no item are ignored.
        for (Node node : popupContent.lookupAll(".day-cell")) {
            if (node instanceof DateCell) {
                LocalDate date = ((DateCell) node).getItem();
                if (date != null) {
                    visibleDates.add(date);
                }
            }
        }

        if (visibleDates.isEmpty()) {
            LocalDate base = fallbackDate == null ? LocalDate.now() : fallbackDate;
            return whatsappHijriMonthRangeTitle(base, base);
        }

        // The Gregorian month with the most visible cells is the month being shown.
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

        LocalDate first = null;
        LocalDate last = null;
        // Finds the earliest and latest visible dates of the chosen month; the order of the cells
        // does not matter.
        for (LocalDate date : visibleDates) {
            if (date.getYear() != selectedYear || date.getMonthValue() != selectedMonth) {
                continue;
            }
            if (first == null || date.isBefore(first)) {
                first = date;
            }
            if (last == null || date.isAfter(last)) {
                last = date;
            }
        }

        if (first == null || last == null) {
            LocalDate base = fallbackDate == null ? LocalDate.now() : fallbackDate;
            first = base.withDayOfMonth(1);
            last = base.withDayOfMonth(base.lengthOfMonth());
        }

        return whatsappHijriMonthRangeTitle(first, last);
    }

    /**
     * Picks one of three formats. Same month and year gives one name and the year. Same year gives
     * both names and a single year. Otherwise each name is given with its own year, as when the
     * span crosses the end of a Hijri year.
     */
    private String whatsappHijriMonthRangeTitle(LocalDate first, LocalDate last) {
        HijrahDate firstHijri = HijrahDate.from(first);
        HijrahDate lastHijri = HijrahDate.from(last);

        int firstMonth = firstHijri.get(ChronoField.MONTH_OF_YEAR);
        int lastMonth = lastHijri.get(ChronoField.MONTH_OF_YEAR);
        int firstYear = firstHijri.get(ChronoField.YEAR);
        int lastYear = lastHijri.get(ChronoField.YEAR);

        // With the no-cells fallback, first and last are the same date, so this branch always
        // applies there.
        if (firstMonth == lastMonth && firstYear == lastYear) {
            return whatsappHijriMonthName(firstMonth) + " " + firstYear;
        }

        if (firstYear == lastYear) {
            return whatsappHijriMonthName(firstMonth) + " - " + whatsappHijriMonthName(lastMonth) + " " + lastYear;
        }

        return whatsappHijriMonthName(firstMonth) + " " + firstYear + " - " + whatsappHijriMonthName(lastMonth) + " " + lastYear;
    }

    /**
     * Maps Hijri month numbers 1 to 12 to their names; any other number gives an empty string.
     */
    private String whatsappHijriMonthName(int month) {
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
     * Sets up columns and cells. Text columns get a new read-only property from a row getter on
     * each call. The select column is bound to the row's own BooleanProperty so its value stays in
     * sync with the row.
     */
    private void configureTable() {
        absentStudentsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // A fixed row height lets the table skip measuring each row.
        absentStudentsTable.setFixedCellSize(36);

        studentNameColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getStudentName()));

        classColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getClassName()));

        statusColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getStatus()));

        phoneColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getPhone()));

        readinessColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getReadiness()));

        // Returning the live property means changes made by select-all or clear are visible to the
        // column after a refresh.
        selectColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());

        selectColumn.setStyle("-fx-alignment: CENTER;");
        classColumn.setStyle("-fx-alignment: CENTER;");
        phoneColumn.setStyle("-fx-alignment: CENTER;");
        readinessColumn.setStyle("-fx-alignment: CENTER;");

        classColumn.setCellFactory(column -> createCenteredTextCell());
        phoneColumn.setCellFactory(column -> createCenteredTextCell());

        // Checkbox cell for selection. The row can be selected only when it is ready for sending.
        // Clicking a non-ready row's box snaps it back to unchecked, and the counters are
        // refreshed either way.
        selectColumn.setCellFactory(column -> new TableCell<>() {
            private final CheckBox checkBox = new CheckBox();

            {
                setAlignment(Pos.CENTER);
                checkBox.setScaleX(0.75);
                checkBox.setScaleY(0.75);
                // The row is taken from getTableRow rather than the cell item, because the item is
                // only a Boolean snapshot.
                checkBox.setOnAction(event -> {
                    AbsentNotificationRow row = getTableRow() == null
                            ? null
                            : (AbsentNotificationRow) getTableRow().getItem();

                    // Re-checks readiness even though updateItem disables the box for non-ready
                    // rows.
                    if (row != null && row.isReadyForSend()) {
                        row.setSelected(checkBox.isSelected());
                    } else {
                        checkBox.setSelected(false);
                    }

                    updateCounters();
                });
            }

            // Reads the row directly instead of the Boolean item, and disables the box for
            // non-ready rows so they cannot be ticked.
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);

                // Reused cells with no row lose their checkbox so blank rows show nothing.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    AbsentNotificationRow row = (AbsentNotificationRow) getTableRow().getItem();
                    checkBox.setDisable(!row.isReadyForSend());
                    checkBox.setSelected(row.isSelected());
                    setGraphic(checkBox);
                }
            }
        });

        // Colours status text red when it contains the unexcused-absence phrase and blue
        // otherwise. Empty cells are reset to no style, because cells are reused.
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                setAlignment(Pos.CENTER);

                if (empty || item == null) {
                    setStyle("");
                } else if (item.contains("بدون عذر")) {
                    setStyle("-fx-text-fill: #dc2626; -fx-font-weight: bold;");
                } else {
                    setStyle("-fx-text-fill: #2563eb; -fx-font-weight: bold;");
                }
            }
        });

        // Text starting with the ready prefix returned by getReadiness is green; both non-ready
        // values are red. Alignment is kept in every branch because setStyle replaces the whole
        // inline style.
        readinessColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty ? null : item);

                if (empty || item == null) {
                    setStyle("-fx-alignment: CENTER;");
                } else if (item.startsWith("جاهز")) {
                    setStyle("-fx-alignment: CENTER; -fx-text-fill: #16a34a; -fx-font-weight: bold;");
                } else {
                    setStyle("-fx-alignment: CENTER; -fx-text-fill: #dc2626; -fx-font-weight: bold;");
                }
            }
        });
    }

    /**
     * Shared factory for plain centred text cells, used by the class and phone columns.
     */
    private TableCell<AbsentNotificationRow, String> createCenteredTextCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty ? null : item);
            }
        };
    }

    /**
     * Selects only rows that are visible under the current search and ready to send; hidden or
     * non-ready rows are left as they are. Each setSelected fires the row listener, so counters
     * and preview update once per row.
     */
    @FXML
    private void handleSelectAll() {
        for (AbsentNotificationRow row : filteredRows) {
            if (row.isReadyForSend()) {
                row.setSelected(true);
            }
        }
        // Checkbox cells read the row only in updateItem, so a refresh is needed to redraw them.
        absentStudentsTable.refresh();
        updateCounters();
    }

    /**
     * Unlike select-all, this clears every loaded row, including rows the search currently hides.
     */
    @FXML
    private void handleClearSelection() {
        for (AbsentNotificationRow row : rows) {
            row.setSelected(false);
        }
        absentStudentsTable.refresh();
        updateCounters();
    }

    /**
     * Sends notices for the visible rows that are both selected and ready. Before starting the
     * background task it checks the template, checks for earlier sends on the date, and asks for
     * confirmation. Rows hidden by the search are not sent even if selected.
     */
    @FXML
    private void handleSend() {
        // Readiness is re-checked here, so a selected row whose phone is not complete is still
        // left out.
        List<AbsentNotificationRow> selectedRows = new ArrayList<>();
        for (AbsentNotificationRow row : filteredRows) {
            if (row.isSelected() && row.isReadyForSend()) {
                selectedRows.add(row);
            }
        }

        if (selectedRows.isEmpty()) {
            showMessage(Alert.AlertType.WARNING,
                    "تنبيه",
                    "حدد طالبًا واحدًا على الأقل من النتائج الظاهرة لإرسال الإشعار.");
            return;
        }

        // Checks the committed template, not the draft. A non-blank template without the
        // student-name token stops the send and opens the editor.
        if (customWhatsAppMessage != null
                && !customWhatsAppMessage.isBlank()
                && !customWhatsAppMessage.contains(VAR_STUDENT_NAME)) {
            showMessage(
                    Alert.AlertType.WARNING,
                    "اسم الطالب مطلوب",
                    "النص المخصص المحفوظ لا يحتوي على متغير اسم الطالب. عدّل النص وأدرج "
                            + VAR_STUDENT_NAME + " قبل الإرسال."
            );
            showMessageTextEditor();
            return;
        }

        // The date is fixed once and shared by the earlier-send check, the message text and the
        // log rows.
        LocalDate attendanceDate = notificationDatePicker.getValue();
        if (attendanceDate == null) {
            attendanceDate = LocalDate.now();
        }

        final LocalDate sendDate = attendanceDate;
        // RESEND skips the count confirmation because the user has already chosen to send
        // everything. SKIP drops the earlier-sent rows and still confirms the smaller count.
        boolean needBatchConfirmation = true;

        // Any database error in the earlier-send check ends the send with an error dialog; nothing
        // is sent.
        try {
            List<AbsentNotificationRow> previouslySentRows =
                    findPreviouslySentRows(selectedRows, sendDate);

            if (!previouslySentRows.isEmpty()) {
                PreviousSendDecision decision = confirmPreviouslySent(previouslySentRows);

                if (decision == PreviousSendDecision.CANCEL) {
                    return;
                }

                // All selected rows, including those already sent, are sent again.
                if (decision == PreviousSendDecision.RESEND) {
                    needBatchConfirmation = false;
                }

                // removeAll uses the row's equals, which is Object identity here; the list holds
                // the same instances, so exactly those rows are removed.
                if (decision == PreviousSendDecision.SKIP) {
                    selectedRows.removeAll(previouslySentRows);

                    if (selectedRows.isEmpty()) {
                        showNoNewMessagesDialog();
                        return;
                    }

                    needBatchConfirmation = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            showMessage(
                    Alert.AlertType.ERROR,
                    "خطأ",
                    "تعذر التحقق من سجل الإرسال السابق."
            );
            return;
        }

        // A cancel at the confirmation dialog returns before any UI is disabled or any log row is
        // written.
        if (needBatchConfirmation && !confirmBatchSend(selectedRows.size())) {
            return;
        }

        // A private copy for the worker thread, so later changes to selectedRows cannot affect the
        // batch.
        final List<AbsentNotificationRow> rowsToSend = new ArrayList<>(selectedRows);
        final WhatsAppBatchProgressOverlay progressOverlay = new WhatsAppBatchProgressOverlay();

        // Locks the picker, search, table and buttons so the row set cannot change during the
        // send.
        setSendingState(true);

        // Runs off the FX thread and calls the service in a fixed order: openWhatsAppWeb,
        // waitUntilExtensionConnected, waitUntilLoggedIn, then sendBatch. An exception at any step
        // marks the unfinished log rows failed and is rethrown as IllegalStateException, which
        // sends control to onFailed.
        Task<WhatsAppService.BatchResult> task = new Task<>() {
            @Override
            protected WhatsAppService.BatchResult call() {
                WhatsAppService service = WhatsAppService.getInstance();
                List<Long> preparedLogIds = new ArrayList<>();

                try {
                    updateMessage("جاري فتح WhatsApp Web...");
                    service.openWhatsAppWeb();

                    updateMessage("جاري التحقق من إضافة Alwakeel Plus...");
                    service.waitUntilExtensionConnected();

                    updateMessage("جاري التحقق من WhatsApp...");
                    service.waitUntilLoggedIn();

                    // Brings this application's window forward once the service is ready, before
                    // messages are prepared.
                    bringAlwakeelWindowToFront();

                    updateMessage("جاري تجهيز الإشعارات...");
                    // Throws when no school name exists, which ends the task before any log row is
                    // written.
                    String schoolName = loadSchoolName();
                    List<WhatsAppService.BatchMessage> batchMessages =
                            new ArrayList<>(rowsToSend.size());
                    List<WhatsAppProgressSeed> progressItems =
                            new ArrayList<>(rowsToSend.size());

                    // Builds every message and log row before sending starts, so each log id
                    // exists before the service reports on its item.
                    for (AbsentNotificationRow row : rowsToSend) {
                        // The message is built before the phone check so that even an
                        // invalid-number log row records the text.
                        String message = buildMessage(row, sendDate, schoolName);
                        String normalizedPhone;
                        try {
                            normalizedPhone = service.normalizePhone(row.getPhone());
                        } catch (IllegalArgumentException phoneException) {
                            // Invalid numbers are logged as failed and shown in the batch without being sent.
                            try {
                                long invalidLogId = createWhatsAppLog(
                                        row,
                                        safe(row.getPhone()),
                                        message,
                                        sendDate
                                );
                                preparedLogIds.add(invalidLogId);
                                markWhatsAppFailed(invalidLogId, "تعذر التحقق");
                                batchMessages.add(WhatsAppService.BatchMessage.preFailed(
                                        String.valueOf(invalidLogId),
                                        row.getStudentName(),
                                        safe(row.getPhone()),
                                        message,
                                        "تعذر التحقق"
                                ));
                                progressItems.add(new WhatsAppProgressSeed(
                                        String.valueOf(invalidLogId),
                                        row.getStudentName(),
                                        "failed",
                                        "تعذر التحقق"
                                ));
                            } catch (Exception logException) {
                                logException.printStackTrace();
                            }
                            continue;
                        }

                        // The generated log id, as text, becomes the batch item id, which lets the
                        // progress callback find the log row again.
                        long logId = createWhatsAppLog(row, normalizedPhone, message, sendDate);
                        preparedLogIds.add(logId);
                        batchMessages.add(new WhatsAppService.BatchMessage(
                                String.valueOf(logId),
                                row.getStudentName(),
                                normalizedPhone,
                                message
                        ));
                        progressItems.add(new WhatsAppProgressSeed(
                                String.valueOf(logId),
                                row.getStudentName(),
                                "pending",
                                ""
                        ));
                    }

                    // Possible only when every row took the invalid-phone path and each of their
                    // log inserts failed. Returning null makes onSucceeded close the overlay
                    // without a summary.
                    if (batchMessages.isEmpty()) {
                        updateMessage("لا توجد أرقام صالحة للإرسال.");
                        return null;
                    }

                    // A snapshot handed to the FX thread so progressItems is never read from two
                    // threads.
                    final List<WhatsAppProgressSeed> uiItems = new ArrayList<>(progressItems);
                    Platform.runLater(() -> progressOverlay.show(uiItems));

                    updateMessage("الإرسال جارٍ داخل WhatsApp Web...");

                    // Progress callback. Each update is posted to the overlay on the FX thread,
                    // while the log row is updated inline. The item id is the log id as text, so
                    // an id that is not a number gets a UI update but no database write. Only the
                    // statuses in the switch are written, and "uncertain" is stored as failed, as
                    // the overlay counts it; any other status leaves the log row as it is. A
                    // database error is printed and swallowed so the batch keeps going.
                    return service.sendBatch(batchMessages, (itemId, status, detail) -> {
                        Platform.runLater(() -> progressOverlay.updateItem(itemId, status, detail));

                        long logId;
                        try {
                            logId = Long.parseLong(itemId);
                        } catch (NumberFormatException ignored) {
                            return;
                        }

                        try {
                            switch (status) {
                                case "sending" -> markWhatsAppSending(logId);
                                case "sent" -> markWhatsAppSent(logId);
                                case "failed", "uncertain" -> markWhatsAppFailed(logId,
                                        detail == null || detail.isBlank()
                                                ? "تعذر الإرسال عبر WhatsApp Web."
                                                : detail);
                                case "cancelled" -> markWhatsAppCancelled(logId);
                                default -> {
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });

                } catch (Exception ex) {
                    // Only ids that reached the database are passed, and only rows still pending
                    // or sending are changed.
                    if (!preparedLogIds.isEmpty()) {
                        markUnfinishedBatchLogsFailed(preparedLogIds, safeError(ex));
                    }
                    throw new IllegalStateException(
                            ex.getMessage() == null
                                    ? "تعذر تشغيل الإرسال عبر WhatsApp Web."
                                    : ex.getMessage(),
                            ex
                    );
                }
            }
        };

        // The button shows the task's current step. It stays bound until the success or failure
        // handler unbinds it, because setText on a bound property throws.
        sendButton.textProperty().bind(task.messageProperty());

        // Runs on the FX thread. A BatchResult leads to the summary view; null means nothing was
        // sent and the overlay is removed.
        task.setOnSucceeded(event -> {
            sendButton.textProperty().unbind();
            setSendingState(false);
            sendButton.setText("إرسال إشعارات واتساب");

            // The reload clears all selections, which also leaves the send button disabled through
            // updateCounters.
            loadAbsentees();

            WhatsAppService.BatchResult result = task.getValue();
            if (result != null) {
                progressOverlay.complete(result);
            } else {
                progressOverlay.dismiss();
            }
        });

        // Unlike success, a failure does not reload rows, so the user's selection is kept for a
        // retry.
        task.setOnFailed(event -> {
            sendButton.textProperty().unbind();
            setSendingState(false);
            sendButton.setText("إرسال إشعارات واتساب");

            Throwable error = task.getException();
            String details = error == null || error.getMessage() == null
                    ? "تعذر تشغيل الإرسال عبر WhatsApp Web."
                    : error.getMessage();

            progressOverlay.dismiss();
            showMessage(Alert.AlertType.ERROR, "تعذر إرسال واتساب", details);
        });

        // A daemon thread does not keep the JVM alive if the window closes during a batch.
        Thread thread = new Thread(task, "whatsapp-batch-sender");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the selected rows whose student already has a log row with status sent on the same
     * attendance date. It reuses one statement for every row, so the cost is one query per
     * selected row.
     */
    private List<AbsentNotificationRow> findPreviouslySentRows(List<AbsentNotificationRow> selectedRows, LocalDate date)
            throws Exception {
        List<AbsentNotificationRow> previouslySent = new ArrayList<>();
        // Only sent counts. Rows that are failed, cancelled, pending or sending are treated as
        // never sent and are not offered for skipping.
        String sql = "SELECT 1 FROM whatsapp WHERE student_id=? AND attendance_date=? AND send_status='sent' LIMIT 1";

        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة البيانات.");
            }

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (AbsentNotificationRow row : selectedRows) {
                    statement.setInt(1, row.getStudentId());
                    // The date is bound as LocalDate.toString, yyyy-MM-dd, the same form
                    // createWhatsAppLog stores, so the text comparison matches.
                    statement.setString(2, date.toString());

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            previouslySent.add(row);
                        }
                    }
                }
            }
        }

        return previouslySent;
    }

    /**
     * Lists the students already sent to and asks whether to resend, skip them or cancel. Any
     * result other than the resend or skip button, including closing the window, is treated as
     * cancel.
     */
    private PreviousSendDecision confirmPreviouslySent(List<AbsentNotificationRow> previouslySentRows) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("شاشة إرسال واتساب");
        if (absentStudentsTable.getScene() != null && absentStudentsTable.getScene().getWindow() != null) {
            dialog.initOwner(absentStudentsTable.getScene().getWindow());
        }

        ButtonType resend = new ButtonType("إعادة الإرسال", ButtonBar.ButtonData.YES);
        ButtonType skip = new ButtonType("تخطي المرسل سابقًا", ButtonBar.ButtonData.NO);
        ButtonType cancel = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(resend, skip, cancel);

        Label title = new Label("إشعار سبق إرساله");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_LEFT);
        title.setTextAlignment(TextAlignment.LEFT);
        title.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 18px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #0f172a;");

        VBox heading = new VBox(title);
        heading.setAlignment(Pos.CENTER_LEFT);
        heading.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        heading.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(heading, Priority.ALWAYS);

        // Joins at most eight names with newlines. Example: ten earlier-sent rows show eight names
        // plus a final others line.
        String names = previouslySentRows.stream()
                .limit(8)
                .map(AbsentNotificationRow::getStudentName)
                .reduce((a, b) -> a + "\n" + b)
                .orElse("");

        // The others line is added only when names were actually left out.
        if (previouslySentRows.size() > 8) {
            names = names + "\nوآخرون...";
        }

        Label namesLabel = new Label(names);
        namesLabel.setWrapText(true);
        namesLabel.setMaxWidth(Double.MAX_VALUE);
        namesLabel.setAlignment(Pos.CENTER_LEFT);
        namesLabel.setTextAlignment(TextAlignment.LEFT);
        namesLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        namesLabel.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #78350f;");

        VBox namesBox = new VBox(namesLabel);
        namesBox.setPadding(new Insets(11, 14, 11, 14));
        namesBox.setStyle("-fx-background-color: #fffbeb;"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: #fde68a;"
                + "-fx-border-radius: 10;");

        Label question = new Label("هل تريد إعادة الإرسال لهم؟");
        question.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #334155;");

        VBox content = new VBox(18, heading, namesBox, question);
        content.setPadding(new Insets(22));
        content.setPrefWidth(520);
        content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        content.setStyle("-fx-background-color: #ffffff;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setStyle("-fx-background-color: #f8fafc;"
                + "-fx-font-family: 'Cairo';");

        Node resendButton = dialog.getDialogPane().lookupButton(resend);
        resendButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: #16a34a;"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 8 18;"
                + "-fx-cursor: hand;");

        Node skipButton = dialog.getDialogPane().lookupButton(skip);
        skipButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: #ffffff;"
                + "-fx-text-fill: #475569;"
                + "-fx-border-color: #cbd5e1;"
                + "-fx-border-radius: 9;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 8 18;"
                + "-fx-cursor: hand;");

        Node cancelButton = dialog.getDialogPane().lookupButton(cancel);
        cancelButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: #f1f5f9;"
                + "-fx-text-fill: #475569;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 8 18;"
                + "-fx-cursor: hand;");

        // Blocks until the user answers; this is the only input handleSend needs from the dialog.
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == resend) {
            return PreviousSendDecision.RESEND;
        }

        if (result.isPresent() && result.get() == skip) {
            return PreviousSendDecision.SKIP;
        }

        // Also covers an empty Optional.
        return PreviousSendDecision.CANCEL;
    }

    /**
     * Shown when skipping earlier sends leaves nothing; it only informs and always ends the send.
     */
    private void showNoNewMessagesDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("شاشة إرسال واتساب");
        if (absentStudentsTable.getScene() != null
                && absentStudentsTable.getScene().getWindow() != null) {
            dialog.initOwner(absentStudentsTable.getScene().getWindow());
        }

        ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().add(closeButtonType);

        Label title = new Label("لا توجد رسائل جديدة");
        title.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 18px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #0f172a;");

        Label message = new Label("جميع الطلاب المحددين سبق إرسال نفس إشعار الغياب لهم.");
        message.setWrapText(true);
        message.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #64748b;");

        VBox heading = new VBox(4, title, message);
        heading.setAlignment(Pos.CENTER_LEFT);

        HBox header = new HBox(heading);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        VBox content = new VBox(18, header);
        content.setPadding(new Insets(22));
        content.setPrefWidth(520);
        content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        content.setStyle("-fx-background-color: #ffffff;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setStyle("-fx-background-color: #f8fafc;"
                + "-fx-font-family: 'Cairo';");

        Node closeButton = dialog.getDialogPane().lookupButton(closeButtonType);
        closeButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: #16a34a;"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 8 24;"
                + "-fx-cursor: hand;");

        dialog.showAndWait();
    }

    /**
     * Asks the user to confirm sending count messages. Only the send button gives true; closing or
     * cancelling gives false.
     */
    private boolean confirmBatchSend(int count) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("شاشة إرسال واتساب");
        if (absentStudentsTable.getScene() != null && absentStudentsTable.getScene().getWindow() != null) {
            dialog.initOwner(absentStudentsTable.getScene().getWindow());
        }

        ButtonType send = new ButtonType("إرسال", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(send, cancel);

        Label title = new Label("تأكيد الإرسال");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_LEFT);
        title.setTextAlignment(TextAlignment.LEFT);
        title.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 18px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #0f172a;");

        Label message = new Label("سيتم إرسال " + count + " إشعار واتساب. هل تريد المتابعة؟");
        message.setWrapText(true);
        message.setMaxWidth(Double.MAX_VALUE);
        message.setAlignment(Pos.CENTER_LEFT);
        message.setTextAlignment(TextAlignment.LEFT);
        message.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        message.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #475569;");

        VBox content = new VBox(18, title, message);
        content.setPadding(new Insets(22));
        content.setPrefWidth(500);
        content.setAlignment(Pos.CENTER_RIGHT);
        content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        content.setStyle("-fx-background-color: #ffffff;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setStyle("-fx-background-color: #f8fafc;-fx-font-family: 'Cairo';");

        javafx.scene.Node sendButton = dialog.getDialogPane().lookupButton(send);
        sendButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: #16a34a;"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 8 30;"
                + "-fx-cursor: hand;");

        javafx.scene.Node cancelButton = dialog.getDialogPane().lookupButton(cancel);
        cancelButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: #f1f5f9;"
                + "-fx-text-fill: #475569;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 8 30;"
                + "-fx-cursor: hand;");

        Optional<ButtonType> result = dialog.showAndWait();
        // The button is compared by identity against the local ButtonType.
        return result.isPresent() && result.get() == send;
    }

    /**
     * Always uses the committed template, never the unsaved draft in the editor.
     */
    private String buildMessage(AbsentNotificationRow row, LocalDate date, String schoolName) {
        return renderMessageTemplate(customWhatsAppMessage, row, date, schoolName);
    }

    /**
     * Fills the template from a row's grade, section, status and name; a null row falls back to
     * generic placeholder labels.
     */
    private String renderMessageTemplate(String template, AbsentNotificationRow row, LocalDate date, String schoolName) {
        if (row == null) {
            return renderTemplateWithValues(
                    template,
                    "اسم الطالب/ة",
                    "الصف",
                    "الفصل",
                    date,
                    "حالة الغياب",
                    schoolName
            );
        }

        return renderTemplateWithValues(
                template,
                row.getStudentName(),
                row.getGradeName(),
                row.getSectionName(),
                date,
                row.getStatus(),
                schoolName
        );
    }

    /**
     * Renders a message. A non-blank template gets every placeholder replaced. A blank or null
     * template gives the built-in default text, which uses only the name, an absence phrase, the
     * Hijri date and the school name. Null values become empty strings and all values are trimmed.
     */
    private String renderTemplateWithValues(String template,
                                            String studentName,
                                            String gradeName,
                                            String sectionName,
                                            LocalDate date,
                                            String status,
                                            String schoolName) {
        LocalDate effectiveDate = date == null ? LocalDate.now() : date;
        // A null date means today, so the message always carries a date.
        String hijriDate = HIJRI_DATE.format(effectiveDate) + " هـ";

        // String.replace swaps every occurrence, so a placeholder used twice is filled twice.
        if (template != null && !template.isBlank()) {
            return template
                    .replace(VAR_STUDENT_NAME, safe(studentName))
                    .replace(VAR_GRADE, safe(gradeName))
                    .replace(VAR_SECTION, safe(sectionName))
                    .replace(VAR_DATE, hijriDate)
                    .replace(VAR_STATUS, safe(status));
        }

        // Statuses containing the unexcused phrase get the unexcused wording; any other status,
        // including an empty one, gets the excused wording.
        String statusText = safe(status).contains("بدون عذر")
                ? "غياب بدون عذر"
                : "غياب بعذر";

        return "عزيزي ولي أمر الطالب/ة : " + safe(studentName)
                + "\n"
                + "نشعركم بغياب ابنكم / ابنتكم  " + statusText
                + " بتاريخ " + hijriDate
                + "\n"
                + "نأمل منكم تزويدنا بسبب الغياب وشكرا."
                + "\n"
                + safe(schoolName);
    }

    /**
     * Returns the first non-blank school name, trimmed, by lowest school_id. It throws when the
     * table has no such row or the connection fails, so a send cannot go out without a school
     * name.
     */
    private String loadSchoolName() throws Exception {
        String sql = "SELECT school_name FROM schools "
                + "WHERE school_name IS NOT NULL AND TRIM(school_name) <> '' "
                + "ORDER BY school_id LIMIT 1";

        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة البيانات.");
            }

            try (PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    String schoolName = safe(resultSet.getString("school_name"));
                    if (!schoolName.isEmpty()) {
                        return schoolName;
                    }
                }
            }
        }

        throw new IllegalStateException("اسم المدرسة غير موجود في جدول schools.");
    }

    /**
     * Inserts one log row with status pending and zero attempts and returns its generated id. It
     * throws when the connection fails or no key comes back, and the caller treats that as a
     * failed batch.
     */
    private long createWhatsAppLog(AbsentNotificationRow row, String phone, String message, LocalDate date)
            throws Exception {
        String sql = "INSERT INTO whatsapp "
                + "(student_id, phone, message_text, attendance_date, attendance_status, send_status, attempts) "
                + "VALUES (?, ?, ?, ?, ?, 'pending', 0)";

        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة البيانات.");
            }

            try (PreparedStatement statement = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
                statement.setInt(1, row.getStudentId());
                statement.setString(2, phone);
                statement.setString(3, message);
                statement.setString(4, date.toString());
                statement.setString(5, row.getStatus());
                statement.executeUpdate();

                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) {
                        return keys.getLong(1);
                    }
                }
            }
        }

        throw new IllegalStateException("تعذر إنشاء سجل رسالة واتساب.");
    }

    /**
     * Each report of sending adds one attempt and clears any earlier error, so a retried item
     * records how many times it was tried.
     */
    private void markWhatsAppSending(long id) throws Exception {
        updateWhatsAppLog("UPDATE whatsapp SET send_status='sending', attempts=attempts+1, error_message=NULL WHERE id=?", id, null);
    }

    /**
     * CURRENT_TIMESTAMP is evaluated by SQLite, so sent_at is the database's UTC time, not the JVM
     * clock.
     */
    private void markWhatsAppSent(long id) throws Exception {
        updateWhatsAppLog("UPDATE whatsapp SET send_status='sent', sent_at=CURRENT_TIMESTAMP, error_message=NULL WHERE id=?", id, null);
    }

    /**
     * Unlike the sending and sent updates, this one swallows its own errors so marking a failure
     * never interrupts the caller.
     */
    private void markWhatsAppFailed(long id, String error) {
        try {
            updateWhatsAppLog("UPDATE whatsapp SET send_status='failed', error_message=? WHERE id=?", id, error);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a fixed message saying the user stopped the send.
     */
    private void markWhatsAppCancelled(long id) {
        try {
            updateWhatsAppLog("UPDATE whatsapp SET send_status='cancelled', error_message=? WHERE id=?",
                    id,
                    "تم إيقاف الإرسال بواسطة المستخدم.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // With a null error the statement has only the id parameter; otherwise the error comes first.
    private void updateWhatsAppLog(String sql, long id, String error) throws Exception {
        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new IllegalStateException("تعذر الاتصال بقاعدة البيانات.");
            }

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (error == null) {
                    statement.setLong(1, id);
                } else {
                    statement.setString(1, error);
                    statement.setLong(2, id);
                }
                statement.executeUpdate();
            }
        }
    }

    /**
     * Marks the given log rows failed after a batch error, but only those still pending or
     * sending, so rows already sent, failed or cancelled keep their state. All updates go out in
     * one JDBC batch. A missing connection or an error is not passed on.
     */
    private void markUnfinishedBatchLogsFailed(List<Long> logIds, String error) {
        if (logIds == null || logIds.isEmpty()) {
            return;
        }

        // The status condition makes repeated calls harmless, since a row already marked failed no
        // longer matches.
        String sql = "UPDATE whatsapp SET send_status='failed', error_message=? "
                + "WHERE id=? AND send_status IN ('pending','sending')";

        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                return;
            }

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Long id : logIds) {
                    // Skips null ids and ids of zero or less, which a generated key would never
                    // have.
                    if (id == null || id <= 0) {
                        continue;
                    }
                    statement.setString(1, error);
                    statement.setLong(2, id);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives a short error text for the log. A blank message falls back to the exception's class
     * name, and the text is capped at 900 characters. Example: a 1200-character message keeps its
     * first 900.
     */
    private String safeError(Exception ex) {
        String message = ex.getMessage();
        if (message == null || message.isBlank()) {
            message = ex.getClass().getSimpleName();
        }
        // Truncation counts UTF-16 chars, like length().
        return message.length() > 900 ? message.substring(0, 900) : message;
    }


    /**
     * Brings the app window to the front from the worker thread by posting to the FX thread. It
     * does nothing unless the table's window is a showing Stage, and it restores a minimised
     * window first.
     */
    private void bringAlwakeelWindowToFront() {
        Platform.runLater(() -> {
            if (absentStudentsTable == null || absentStudentsTable.getScene() == null) {
                return;
            }

            Window window = absentStudentsTable.getScene().getWindow();
            if (!(window instanceof Stage) || !window.isShowing()) {
                return;
            }

            Stage stage = (Stage) window;
            // Always-on-top is switched off later only when it was off before, so a window that
            // was already pinned stays pinned.
            boolean wasAlwaysOnTop = stage.isAlwaysOnTop();

            if (stage.isIconified()) {
                stage.setIconified(false);
            }

            // Briefly force the window on top so it comes in front of the browser.
            if (!wasAlwaysOnTop) {
                stage.setAlwaysOnTop(true);
            }

            stage.toFront();
            stage.requestFocus();

            // After 250 ms the temporary always-on-top is removed, leaving the window raised but
            // normal.
            if (!wasAlwaysOnTop) {
                Timeline releaseAlwaysOnTop = new Timeline(new KeyFrame(
                        Duration.millis(250),
                        event -> stage.setAlwaysOnTop(false)
                ));
                releaseAlwaysOnTop.setCycleCount(1);
                releaseAlwaysOnTop.play();
            }
        });
    }

    /**
     * Turns the controls that change the row set or start another send on or off as one group.
     */
    private void setSendingState(boolean sending) {
        notificationDatePicker.setDisable(sending);
        searchField.setDisable(sending);
        absentStudentsTable.setDisable(sending);
        selectAllButton.setDisable(sending);
        sendButton.setDisable(sending);

        if (messageTextButton != null) {
            messageTextButton.setDisable(sending);
        }
    }

    /**
     * Reloads the absence rows for the picker's date on the FX thread. Rows are cleared first, so
     * a database error leaves the table empty. The search, counters and preview are refreshed
     * afterwards in every case.
     */
    private void loadAbsentees() {
        LocalDate selectedDate = notificationDatePicker.getValue();

        // Setting the value fires the value listener, which runs a nested load for the same date
        // before this one continues; both produce the same rows.
        if (selectedDate == null) {
            selectedDate = LocalDate.now();
            notificationDatePicker.setValue(selectedDate);
        }

        // Clearing replaces every row object, so earlier selections are lost on each reload.
        rows.clear();

        // Only the two absence statuses are read. The grade and section joins are LEFT joins, so a
        // student without them still appears with empty names. Rows are ordered by grade order,
        // then section number, then student name.
        String sql = """
                SELECT
                    ar.attendance_id,
                    ar.student_detail_id,
                    ar.status,
                    s.student_id,
                    s.student_name,
                    COALESCE(sd.phone, '') AS phone,
                    COALESCE(sf.saf_name, '') AS saf_name,
                    COALESCE(f.fasel_num, '') AS fasel_num
                FROM attendance_records ar
                JOIN student_details sd ON sd.id = ar.student_detail_id
                JOIN students s ON s.student_id = sd.student_id
                LEFT JOIN safs sf ON sf.saf_id = sd.saf_id
                LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id
                WHERE ar.attendance_date = ?
                  AND ar.status IN ('غياب بعذر', 'غياب بدون عذر')
                ORDER BY sf.saf_order, f.fasel_num, s.student_name
                """;

        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                showMessage(Alert.AlertType.ERROR, "خطأ", "تعذر الاتصال بقاعدة البيانات.");
                updateCounters();
                return;
            }

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, selectedDate.toString());

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        String saf = safe(resultSet.getString("saf_name"));
                        String fasel = safe(resultSet.getString("fasel_num"));
                        // Builds the class label from grade and section. Example: grade G and
                        // section 2 give G - 2; no grade gives the section word followed by 2; no
                        // section gives just G.
                        String className = saf;

                        if (!fasel.isEmpty()) {
                            className = className.isEmpty() ? "فصل " + fasel : className + " - " + fasel;
                        }

                        AbsentNotificationRow row = new AbsentNotificationRow(
                                resultSet.getInt("attendance_id"),
                                resultSet.getInt("student_detail_id"),
                                resultSet.getInt("student_id"),
                                safe(resultSet.getString("student_name")),
                                saf,
                                fasel,
                                className,
                                safe(resultSet.getString("status")),
                                safe(resultSet.getString("phone"))
                        );

                        // Set before the listener is attached, so it never triggers counters or
                        // preview.
                        row.setSelected(false);
                        row.selectedProperty().addListener((observable, oldValue, newValue) -> {
                            updateCounters();
                            updateMessageTextPreview();
                        });
                        rows.add(row);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            showMessage(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل حالات الغياب.");
        }

        // Reapplies the current search text so the counters reflect the new rows.
        applySearch(searchField == null ? "" : searchField.getText());
        updateCounters();
        updateMessageTextPreview();
    }

    /**
     * Filters rows by a case-insensitive substring match on name, phone, class label or status. A
     * blank query, after trimming, shows every row. The getters are never null because
     * loadAbsentees passes every field through safe.
     */
    private void applySearch(String searchText) {
        if (filteredRows == null) {
            return;
        }

        // The query is trimmed by safe, so leading or trailing spaces do not affect matching.
        String query = safe(searchText).toLowerCase();

        filteredRows.setPredicate(row -> {
            if (query.isEmpty()) {
                return true;
            }

            return row.getStudentName().toLowerCase().contains(query)
                    || row.getPhone().toLowerCase().contains(query)
                    || row.getClassName().toLowerCase().contains(query)
                    || row.getStatus().toLowerCase().contains(query);
        });

        updateCounters();
    }

    private void updateCounters() {
        if (totalAbsentLabel == null) {
            return;
        }

        // Selected counts only visible rows, matching what handleSend would send. Example: 5
        // selected rows with 3 of them hidden by the search shows 2.
        long selected = filteredRows == null
                ? rows.stream().filter(AbsentNotificationRow::isSelected).count()
                : filteredRows.stream().filter(AbsentNotificationRow::isSelected).count();

        // Missing-phone and total counts use every loaded row, regardless of the search.
        long missingPhone = rows.stream().filter(row -> !row.hasPhone()).count();

        totalAbsentLabel.setText(String.valueOf(rows.size()));
        selectedCountLabel.setText(String.valueOf(selected));
        missingPhoneLabel.setText(String.valueOf(missingPhone));
        // The send button is enabled only while at least one visible row is selected, even if that
        // row is later found not ready.
        sendButton.setDisable(selected == 0);
    }

    /**
     * Null becomes an empty string and other values are trimmed; most database reads and message
     * fills go through this.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Shows a modal message whose colours depend on type: ERROR and WARNING have their own colours
     * and any other type uses the default set. It is owned by the table's window when one exists
     * and blocks until closed.
     */
    private void showMessage(Alert.AlertType type, String titleText, String messageText) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (absentStudentsTable != null
                && absentStudentsTable.getScene() != null
                && absentStudentsTable.getScene().getWindow() != null) {
            dialog.initOwner(absentStudentsTable.getScene().getWindow());
        }
        dialog.setTitle(titleText);

        ButtonType closeType = new ButtonType("حسنًا", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(closeType);

        String accentColor;
        String lightColor;
        // Only ERROR and WARNING are distinguished; INFORMATION and others share the default
        // colours.
        if (type == Alert.AlertType.ERROR) {
            accentColor = "#dc2626";
            lightColor = "#fef2f2";
        } else if (type == Alert.AlertType.WARNING) {
            accentColor = "#d97706";
            lightColor = "#fffbeb";
        } else {
            accentColor = "#16875f";
            lightColor = "#ecfdf5";
        }

        Label title = new Label(titleText);
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_LEFT);
        title.setTextAlignment(TextAlignment.LEFT);
        title.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 18px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #0f172a;");

        Label message = new Label(messageText);
        message.setWrapText(true);
        message.setMaxWidth(Double.MAX_VALUE);
        message.setAlignment(Pos.CENTER_LEFT);
        message.setTextAlignment(TextAlignment.LEFT);
        message.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        message.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #475569;"
                + "-fx-line-spacing: 3px;");

        VBox textBox = new VBox(6, title, message);
        textBox.setAlignment(Pos.CENTER_LEFT);
        textBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        HBox header = new HBox(14, textBox);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        VBox messageBox = new VBox(header);
        messageBox.setPadding(new Insets(18));
        // Appending two hex digits to the accent colour adds an alpha value, giving a translucent
        // border.
        messageBox.setStyle("-fx-background-color: " + lightColor + ";"
                + "-fx-background-radius: 12;"
                + "-fx-border-color: " + accentColor + "33;"
                + "-fx-border-radius: 12;");

        VBox content = new VBox(messageBox);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        content.setStyle("-fx-background-color: #ffffff;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setStyle("-fx-background-color: #ffffff;-fx-font-family: 'Cairo';");

        Node closeButton = dialog.getDialogPane().lookupButton(closeType);
        closeButton.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: " + accentColor + ";"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 9;"
                + "-fx-padding: 7 28;"
                + "-fx-cursor: hand;");

        dialog.showAndWait();
    }

    /**
     * The user's answer to the earlier-send dialog; CANCEL also stands for closing the dialog.
     */
    private enum PreviousSendDecision {
        RESEND,
        SKIP,
        CANCEL
    }

    /**
     * Immutable start state for one overlay row. It is built on the worker thread and read on the
     * FX thread. Nulls become defaults and a blank name becomes a generic label.
     */
    private static final class WhatsAppProgressSeed {
        private final String itemId;
        private final String studentName;
        private final String status;
        private final String detail;

        /**
         * A null status becomes pending, so the overlay starts such items as not finished.
         */
        private WhatsAppProgressSeed(String itemId, String studentName, String status, String detail) {
            this.itemId = itemId == null ? "" : itemId;
            this.studentName = studentName == null || studentName.isBlank() ? "طالب" : studentName;
            this.status = status == null ? "pending" : status;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * In-window progress panel for one batch, used only on the FX thread. show builds it from
     * seeds, updateItem applies service reports, complete swaps in a summary, and dismiss tears it
     * down. After dismissal the fields are null and further updates are ignored.
     */
    private final class WhatsAppBatchProgressOverlay {
        /**
         * Seconds before the summary closes itself, which also asks the service to close the
         * WhatsApp tab.
         */
        private static final int AUTO_CLOSE_SECONDS = 15;

        /**
         * Insertion order matches batch order, which drives the choice of current row and the
         * scroll position.
         */
        private final Map<String, ProgressRow> rowById = new LinkedHashMap<>();
        private StackPane overlay;
        private VBox panel;
        private VBox listBox;
        private ScrollPane listScroll;
        private Label progressLabel;
        private Label footerLabel;
        private Button stopButton;
        private Timeline closeTimeline;
        /**
         * Id of the row shown as in progress; an empty string means none.
         */
        private String currentItemId = "";
        private boolean stopRequested;

        /**
         * Builds the overlay for a new batch and adds it on top of stackPane. Any earlier overlay
         * is removed first, and the stop flag and current row are reset.
         */
        private void show(List<WhatsAppProgressSeed> seeds) {
            // Removes any overlay left from an earlier batch so two are never stacked.
            dismiss();
            rowById.clear();
            currentItemId = "";
            stopRequested = false;

            overlay = new StackPane();
            overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            overlay.setStyle("-fx-background-color: rgba(15, 23, 42, 0.18);");

            panel = new VBox();
            panel.setMaxWidth(520);
            panel.setMaxHeight(650);
            panel.setStyle("-fx-background-color: white;"
                    + "-fx-background-radius: 18;"
                    + "-fx-border-radius: 18;"
                    + "-fx-border-color: #dbe5df;"
                    + "-fx-effect: dropshadow(gaussian, rgba(15,23,42,0.20), 32, 0.15, 0, 8);");

            Label title = new Label("إرسال إشعارات واتساب");
            title.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-size: 17px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-text-fill: #0f172a;");

            VBox titleBox = new VBox(title);
            HBox.setHgrow(titleBox, Priority.ALWAYS);

            progressLabel = new Label();
            progressLabel.setMinWidth(62);
            progressLabel.setAlignment(Pos.CENTER);
            progressLabel.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-weight: bold;"
                    + "-fx-text-fill: #0b6b4f;"
                    + "-fx-background-color: #eaf7f1;"
                    + "-fx-background-radius: 999;"
                    + "-fx-padding: 7 10;");

            stopButton = new Button("إيقاف الإرسال");
            stopButton.setMinWidth(112);
            stopButton.setPrefHeight(34);
            stopButton.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-size: 12px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-text-fill: #b91c1c;"
                    + "-fx-background-color: #fee2e2;"
                    + "-fx-border-color: #fecaca;"
                    + "-fx-background-radius: 9;"
                    + "-fx-border-radius: 9;"
                    + "-fx-cursor: hand;");
            stopButton.setOnAction(event -> requestStop());

            HBox header = new HBox(10, titleBox, progressLabel, stopButton);
            header.setAlignment(Pos.CENTER_RIGHT);
            header.setPadding(new Insets(8, 8, 8, 8));
            header.setStyle("-fx-background-color: #f7fbf9;"
                    + "-fx-background-radius: 18 18 0 0;"
                    + "-fx-border-color: transparent transparent #eef2f0 transparent;");

            listBox = new VBox();
            listBox.setFillWidth(true);

            for (WhatsAppProgressSeed seed : seeds) {
                ProgressRow row = new ProgressRow(seed);
                rowById.put(seed.itemId, row);
                listBox.getChildren().add(row.node);
            }

            listScroll = new ScrollPane(listBox);
            listScroll.setFitToWidth(true);
            listScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            listScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            // List height is 36 pixels per item, clamped between 160 and 430. Example: 3 items
            // give 160, and 20 items give 430.
            listScroll.setPrefViewportHeight(Math.min(430, Math.max(160, seeds.size() * 36)));
            listScroll.setMaxHeight(430);
            listScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
            VBox.setVgrow(listScroll, Priority.ALWAYS);

            footerLabel = new Label();
            footerLabel.setMaxWidth(Double.MAX_VALUE);
            footerLabel.setWrapText(true);
            footerLabel.setPadding(new Insets(11, 16, 11, 16));
            footerLabel.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-size: 11px;"
                    + "-fx-text-fill: #64748b;"
                    + "-fx-background-color: #fafcfb;"
                    + "-fx-border-color: #eef2f0 transparent transparent transparent;"
                    + "-fx-background-radius: 0 0 18 18;");

            panel.getChildren().setAll(header, listScroll, footerLabel);
            StackPane.setMargin(panel, new Insets(22));

            overlay.getChildren().add(panel);
            // The overlay covers the whole screen content, so the table cannot be used until it is
            // dismissed.
            stackPane.getChildren().add(overlay);

            // Pre-failed items are already terminal, so the first pending item becomes current.
            chooseNextCurrent();
            refreshProgress();
        }

        /**
         * Applies one status report. Unknown ids and reports after dismissal are ignored. A blank
         * status keeps the old one, and a null detail becomes empty.
         */
        private void updateItem(String itemId, String status, String detail) {
            if (overlay == null || itemId == null) {
                return;
            }

            ProgressRow row = rowById.get(itemId);
            if (row == null) {
                return;
            }

            // The status keeps whatever value the service sent, so unknown statuses are stored and
            // later count as not finished.
            row.status = status == null || status.isBlank() ? row.status : status;
            row.detail = detail == null ? "" : detail;

            // A row reported as sending becomes current; a finished current row is released so
            // chooseNextCurrent can move on.
            if ("sending".equals(row.status)) {
                currentItemId = row.itemId;
            } else if (isTerminal(row.status) && row.itemId.equals(currentItemId)) {
                currentItemId = "";
            }

            chooseNextCurrent();
            refreshProgress();
        }

        /**
         * Keeps the current row while it is still unfinished; otherwise picks the first unfinished
         * row in batch order, or none.
         */
        private void chooseNextCurrent() {
            if (!currentItemId.isBlank()) {
                ProgressRow current = rowById.get(currentItemId);
                if (current != null && !isTerminal(current.status)) {
                    return;
                }
                currentItemId = "";
            }

            // Scans in insertion order, so the choice follows the batch order.
            for (ProgressRow row : rowById.values()) {
                if (!isTerminal(row.status)) {
                    currentItemId = row.itemId;
                    break;
                }
            }
        }

        /**
         * Recounts sent, failed and cancelled items, restyles every row, updates the counter and
         * footer, and scrolls to the current row.
         */
        private void refreshProgress() {
            if (overlay == null) {
                return;
            }

            int sent = 0;
            int failed = 0;
            int cancelled = 0;
            int index = 0;
            int currentIndex = -1;

            // Uncertain is counted as failed, matching how the log row is stored.
            for (ProgressRow row : rowById.values()) {
                if ("sent".equals(row.status)) {
                    sent++;
                } else if ("failed".equals(row.status) || "uncertain".equals(row.status)) {
                    failed++;
                } else if ("cancelled".equals(row.status)) {
                    cancelled++;
                }

                row.refresh(row.itemId.equals(currentItemId));

                if (row.itemId.equals(currentItemId)) {
                    currentIndex = index;
                }
                index++;
            }

            // Rows with any other status are not counted as completed.
            int total = rowById.size();
            int completed = sent + failed + cancelled;
            // Shows total before completed. Example: 10 items with 3 sent and 1 failed show 10/4.
            progressLabel.setText(total + "/" + completed);

            // Footer wording depends on whether a stop was requested and whether a row is still in
            // progress.
            ProgressRow current = rowById.get(currentItemId);
            if (stopRequested && current != null) {
                footerLabel.setText("جارٍ إيقاف الإرسال بأمان بعد حسم حالة الرسالة الحالية...");
            } else if (stopRequested) {
                footerLabel.setText("تم طلب إيقاف الإرسال.");
            } else if (current == null) {
                footerLabel.setText("لا تغلق صفحة واتساب حتى اكتمال الإرسال.");
            } else {
                footerLabel.setText("الحالي: " + current.studentName + " — الحالة: " + current.displayStatus(true));
            }

            // Keep the current row scrolled into view.
            if (currentIndex >= 0 && total > 1 && listScroll != null) {
                // Maps the current row's position to the scroll range. Example: index 4 of 9 rows
                // gives 4/8 = 0.5. It is deferred so layout settles first.
                double target = (double) currentIndex / (double) (total - 1);
                Platform.runLater(() -> {
                    if (listScroll != null) {
                        listScroll.setVvalue(target);
                    }
                });
            }
        }

        /**
         * Replaces the progress view with a summary and starts the auto-close countdown. Totals,
         * sent and failed come from the service's result; stopped is counted from the rows marked
         * cancelled.
         */
        private void complete(WhatsAppService.BatchResult result) {
            if (overlay == null || panel == null || result == null) {
                return;
            }

            stopCountdown();

            // The cancelled count comes from the overlay's rows, because only those statuses are
            // read here.
            int stopped = 0;
            for (ProgressRow row : rowById.values()) {
                if ("cancelled".equals(row.status)) {
                    stopped++;
                }
            }

            // A stopped batch takes the stopped title first. Otherwise zero failures gives the
            // success title and any failures give the with-notes title.
            Label title = new Label(stopped > 0
                    ? "تم إيقاف الإرسال"
                    : (result.getFailed() == 0
                    ? "تم إرسال الإشعارات بنجاح"
                    : "اكتمل الإرسال مع بعض الملاحظات"));
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.CENTER);
            title.setPadding(new Insets(20, 18, 8, 18));
            title.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-size: 18px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-text-fill: #0f172a;");

            HBox cards = new HBox(8,
                    resultCard("الإجمالي", result.getTotal(), "#0f172a"),
                    resultCard("تم الإرسال", result.getSent(), "#15803d"),
                    resultCard("تم الإيقاف", stopped, stopped > 0 ? "#b45309" : "#64748b"),
                    resultCard("فشل", result.getFailed(), result.getFailed() > 0 ? "#b91c1c" : "#64748b")
            );
            cards.setPadding(new Insets(10, 14, 8, 14));
            for (Node node : cards.getChildren()) {
                HBox.setHgrow(node, Priority.ALWAYS);
            }

            VBox resultBox = new VBox(5);
            resultBox.setPadding(new Insets(11, 12, 11, 12));
            resultBox.setMaxWidth(Double.MAX_VALUE);

            boolean hasFailures = false;

            if (stopped > 0) {
                Label stoppedLine = new Label("تم إيقاف " + stopped + " رسالة قبل إرسالها بناءً على طلب المستخدم.");
                stoppedLine.setWrapText(true);
                stoppedLine.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-text-fill: #92400e;");
                resultBox.getChildren().add(stoppedLine);
            }

            // Lists every failed or uncertain row under one heading, each with a short reason from
            // friendlyFailure.
            for (ProgressRow row : rowById.values()) {
                if (!"failed".equals(row.status) && !"uncertain".equals(row.status)) {
                    continue;
                }

                if (!hasFailures) {
                    Label failedTitle = new Label("الرسائل الفاشلة:");
                    failedTitle.setStyle("-fx-font-family: 'Cairo'; -fx-font-weight: bold; -fx-text-fill: #7f1d1d;");
                    resultBox.getChildren().add(failedTitle);
                    hasFailures = true;
                }

                Label line = new Label(row.studentName + " — " + friendlyFailure(row.detail));
                line.setWrapText(true);
                line.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-text-fill: #7f1d1d;");
                resultBox.getChildren().add(line);
            }

            // Box colour follows the same order as the title: failures first, then stopped, then
            // the success note.
            if (hasFailures) {
                resultBox.setStyle("-fx-background-color: #fef2f2;"
                        + "-fx-border-color: #fecaca;"
                        + "-fx-background-radius: 10;"
                        + "-fx-border-radius: 10;");
            } else if (stopped > 0) {
                resultBox.setStyle("-fx-background-color: #fffbeb;"
                        + "-fx-border-color: #fde68a;"
                        + "-fx-background-radius: 10;"
                        + "-fx-border-radius: 10;");
            } else {
                Label success = new Label("تمت معالجة جميع الرسائل المحددة.");
                success.setWrapText(true);
                success.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-text-fill: #166534;");
                resultBox.getChildren().add(success);
                resultBox.setStyle("-fx-background-color: #f0fdf4;"
                        + "-fx-border-color: #bbf7d0;"
                        + "-fx-background-radius: 10;"
                        + "-fx-border-radius: 10;");
            }

            VBox resultWrap = new VBox(resultBox);
            resultWrap.setPadding(new Insets(4, 14, 12, 14));

            Button closeButton = new Button();
            closeButton.setMaxWidth(Double.MAX_VALUE);
            closeButton.setPrefHeight(42);
            closeButton.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-size: 15px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-background-color: #0b6b4f;"
                    + "-fx-text-fill: white;"
                    + "-fx-background-radius: 10;"
                    + "-fx-cursor: hand;");
            VBox.setMargin(closeButton, new Insets(0, 14, 16, 14));
            closeButton.setOnAction(event -> requestCloseAndDismiss());

            panel.getChildren().setAll(title, cards, resultWrap, closeButton);
            startCountdown(closeButton);
        }

        /**
         * Builds one labelled number card; HBox growth set by the caller gives the cards equal
         * shares of the width.
         */
        private VBox resultCard(String labelText, int value, String valueColor) {
            Label label = new Label(labelText);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setAlignment(Pos.CENTER);
            label.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 11px; -fx-text-fill: #64748b;");

            Label number = new Label(String.valueOf(value));
            number.setMaxWidth(Double.MAX_VALUE);
            number.setAlignment(Pos.CENTER);
            number.setStyle("-fx-font-family: 'Cairo';"
                    + "-fx-font-size: 17px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-text-fill: " + valueColor + ";");

            VBox card = new VBox(3, label, number);
            card.setAlignment(Pos.CENTER);
            card.setMinWidth(0);
            card.setMaxWidth(Double.MAX_VALUE);
            card.setPadding(new Insets(10, 8, 10, 8));
            card.setStyle("-fx-background-color: white;"
                    + "-fx-border-color: #e2e8f0;"
                    + "-fx-background-radius: 12;"
                    + "-fx-border-radius: 12;");
            return card;
        }

        /**
         * Counts down once a second on the button label and closes at zero. Example: starting at
         * 15, the label shows 14 down to 1 and the overlay closes on the fifteenth tick.
         */
        private void startCountdown(Button button) {
            // A one-element array so the KeyFrame lambda can change the count.
            int[] remaining = {AUTO_CLOSE_SECONDS};
            button.setText("إغلاق واتساب (" + remaining[0] + ")");

            closeTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
                remaining[0]--;
                if (remaining[0] <= 0) {
                    requestCloseAndDismiss();
                } else {
                    button.setText("إغلاق واتساب (" + remaining[0] + ")");
                }
            }));
            closeTimeline.setCycleCount(Timeline.INDEFINITE);
            closeTimeline.play();
        }

        /**
         * Stops the countdown first so the timeline cannot fire again after the overlay is gone.
         */
        private void requestCloseAndDismiss() {
            stopCountdown();
            WhatsAppService.getInstance().requestCloseWhatsAppTab();
            dismiss();
        }

        /**
         * Asks the service to stop the active batch; calls after the first are ignored. Rows
         * change to cancelled only through later callbacks, not here.
         */
        private void requestStop() {
            if (stopRequested) {
                return;
            }

            stopRequested = true;
            if (stopButton != null) {
                stopButton.setDisable(true);
                stopButton.setText("جارٍ الإيقاف...");
                stopButton.setStyle("-fx-font-family: 'Cairo';"
                        + "-fx-font-size: 12px;"
                        + "-fx-font-weight: bold;"
                        + "-fx-text-fill: #92400e;"
                        + "-fx-background-color: #fef3c7;"
                        + "-fx-border-color: #fde68a;"
                        + "-fx-background-radius: 9;"
                        + "-fx-border-radius: 9;");
            }
            if (footerLabel != null) {
                footerLabel.setText("جارٍ إيقاف الإرسال بأمان...");
            }

            // The flag and button change happen before the service call, so the user sees the stop
            // at once.
            WhatsAppService.getInstance().requestStopActiveBatch();
        }

        private void stopCountdown() {
            if (closeTimeline != null) {
                closeTimeline.stop();
                closeTimeline = null;
            }
        }

        /**
         * Stops the countdown, removes the overlay and nulls its nodes so later updates do
         * nothing. It can be called again without effect.
         */
        private void dismiss() {
            stopCountdown();

            if (overlay != null && stackPane != null) {
                stackPane.getChildren().remove(overlay);
            }

            // rowById and currentItemId are kept; show resets them for the next batch.
            overlay = null;
            panel = null;
            listBox = null;
            listScroll = null;
            progressLabel = null;
            footerLabel = null;
            stopButton = null;
        }

        /**
         * Sent, failed, uncertain and cancelled end an item; every other status, including pending
         * and sending, is treated as not finished.
         */
        private boolean isTerminal(String status) {
            return "sent".equals(status)
                    || "failed".equals(status)
                    || "uncertain".equals(status)
                    || "cancelled".equals(status);
        }

        /**
         * Turns a failure detail into one of three short reasons: not registered, send not
         * confirmed, or could not verify. Matching ignores case by comparing upper- and
         * lower-cased copies made with Locale.ROOT. Registration codes are tested first, so a
         * detail with both kinds of marker reads as not registered.
         */
        private String friendlyFailure(String detail) {
            String value = detail == null ? "" : detail;
            String upper = value.toUpperCase(Locale.ROOT);
            String lower = value.toLowerCase(Locale.ROOT);

            if (upper.contains("NUMBER_NOT_REGISTERED")
                    || upper.contains("NOT_REGISTERED")
                    || upper.contains("INVALID_PHONE")
                    || upper.contains("INVALID_RESOLVED_WID")
                    || upper.contains("RESOLVED_WID_PHONE_MISMATCH")) {
                return "غير مسجل";
            }

            // Mixes Arabic phrases, service codes and request paths; any one of them is enough.
            if (value.contains("غير مؤكد")
                    || upper.contains("ACK")
                    || upper.contains("RECONCILE")
                    || lower.contains("/send")
                    || lower.contains("/confirm")
                    || value.contains("تأكيد الإرسال")) {
                return "لم يتم تأكيد الإرسال";
            }

            return "تعذر التحقق";
        }

        /**
         * One visual row in the progress list. Its status and detail change through updateItem,
         * while its id and name are fixed.
         */
        private final class ProgressRow {
            private final String itemId;
            private final String studentName;
            private final HBox node;
            private final Label statusLabel;
            private String status;
            private String detail;

            private ProgressRow(WhatsAppProgressSeed seed) {
                this.itemId = seed.itemId;
                this.studentName = seed.studentName;
                this.status = seed.status;
                this.detail = seed.detail;

                Label nameLabel = new Label(studentName);
                nameLabel.setMaxWidth(Double.MAX_VALUE);
                nameLabel.setStyle("-fx-font-family: 'Cairo';"
                        + "-fx-font-size: 13px;"
                        + "-fx-font-weight: bold;"
                        + "-fx-text-fill: #0f172a;");
                HBox.setHgrow(nameLabel, Priority.ALWAYS);

                statusLabel = new Label();
                statusLabel.setMinWidth(112);
                statusLabel.setAlignment(Pos.CENTER);

                node = new HBox(12, nameLabel, statusLabel);
                node.setAlignment(Pos.CENTER_RIGHT);
                node.setMinHeight(34);
                node.setPadding(new Insets(2, 16, 2, 16));
                node.setStyle("-fx-border-color: transparent transparent #f1f5f3 transparent;");
            }

            /**
             * Colour precedence: sent, then cancelled, then failed or uncertain, then current or
             * sending, then neutral for items still waiting.
             */
            private void refresh(boolean current) {
                String text = displayStatus(current);
                statusLabel.setText(text);

                String statusColor;
                String background;

                // Status is checked before current, so a finished row never shows the in-progress
                // colour.
                if ("sent".equals(status)) {
                    statusColor = "#15803d";
                    background = "#f0fdf4";
                } else if ("cancelled".equals(status)) {
                    statusColor = "#b45309";
                    background = "#fffbeb";
                } else if ("failed".equals(status) || "uncertain".equals(status)) {
                    statusColor = "#b91c1c";
                    background = "#fef2f2";
                } else if (current || "sending".equals(status)) {
                    statusColor = "#1d4ed8";
                    background = "#eff6ff";
                } else {
                    statusColor = "#64748b";
                    background = "#f1f5f9";
                }

                statusLabel.setStyle("-fx-font-family: 'Cairo';"
                        + "-fx-font-size: 12px;"
                        + "-fx-font-weight: bold;"
                        + "-fx-text-fill: " + statusColor + ";"
                        + "-fx-background-color: " + background + ";"
                        + "-fx-background-radius: 999;"
                        + "-fx-padding: 5 8;");
            }

            /**
             * Maps the status to a label. While sending, a detail mentioning verification or
             * before-sending shows the verifying label instead.
             */
            private String displayStatus(boolean current) {
                if ("sent".equals(status)) {
                    return "تم الإرسال";
                }

                if ("cancelled".equals(status)) {
                    return "تم الإيقاف";
                }

                if ("failed".equals(status) || "uncertain".equals(status)) {
                    return "فشل";
                }

                // The detail string is the only way to tell the verifying stage from actual
                // sending.
                if ("sending".equals(status)) {
                    String value = detail == null ? "" : detail;
                    if (value.contains("التحقق") || value.contains("قبل الإرسال")) {
                        return "جاري التحقق";
                    }
                    return "جاري الإرسال";
                }

                // A current row not yet reported as sending shows the verifying label; other
                // waiting rows show ready.
                return current ? "جاري التحقق" : "جاهز";
            }
        }
    }

    /**
     * One absence row as loaded from the database. Every field except the selected flag is fixed
     * at construction, and loadAbsentees passes the text fields through safe, so none of them are
     * null.
     */
    public static class AbsentNotificationRow {
        private final int attendanceId;
        private final int studentDetailId;
        private final int studentId;
        private final String studentName;

        private final String gradeName;
        private final String sectionName;

        private final String className;
        private final String status;
        private final String phone;
        /**
         * Observable so the select column, the counters and the preview listener all react to the
         * same change.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);

        public AbsentNotificationRow(int attendanceId,
                                     int studentDetailId,
                                     int studentId,
                                     String studentName,
                                     String gradeName,
                                     String sectionName,
                                     String className,
                                     String status,
                                     String phone) {
            this.attendanceId = attendanceId;
            this.studentDetailId = studentDetailId;
            this.studentId = studentId;
            this.studentName = studentName;
            this.gradeName = gradeName;
            this.sectionName = sectionName;
            this.className = className;
            this.status = status;
            this.phone = phone;
        }

        public int getAttendanceId() { return attendanceId; }
        public int getStudentDetailId() { return studentDetailId; }
        public int getStudentId() { return studentId; }
        public String getStudentName() { return studentName; }
        public String getGradeName() { return gradeName; }
        public String getSectionName() { return sectionName; }
        public String getClassName() { return className; }
        public String getStatus() { return status; }
        public String getPhone() { return phone; }

        public boolean isSelected() { return selected.get(); }
        public void setSelected(boolean value) { selected.set(value); }
        public BooleanProperty selectedProperty() { return selected; }

        /**
         * A phone made only of whitespace counts as missing.
         */
        public boolean hasPhone() {
            return phone != null && !phone.trim().isEmpty();
        }

        /**
         * Checks only a minimum digit count after removing non-digits, with the minimum depending
         * on the prefix. Longer numbers always pass.
         */
        public boolean isPhoneComplete() {
            if (!hasPhone()) {
                return false;
            }

            // Removes every non-digit, so spaces, dashes and a leading plus do not count toward
            // the length.
            String digits = phone.replaceAll("\\D", "");
            if (digits.isEmpty()) {
                return false;
            }

            // Longer prefixes are tested first, so 00966 is not read as plain 966 and 05 is not
            // read as 5. Example: digits 966 followed by nine more give 12 and pass.
            if (digits.startsWith("00966")) {
                return digits.length() >= 14;
            }

            if (digits.startsWith("966")) {
                return digits.length() >= 12;
            }

            if (digits.startsWith("05")) {
                return digits.length() >= 10;
            }

            if (digits.startsWith("5")) {
                return digits.length() >= 9;
            }

            // Any other prefix needs at least nine digits.
            return digits.length() >= 9;
        }

        /**
         * Gates selection in the checkbox cell, select-all and handleSend.
         */
        public boolean isReadyForSend() {
            return hasPhone() && isPhoneComplete();
        }

        /**
         * Returns one of three labels, missing, invalid or ready. The ready label begins with the
         * prefix the readiness column colours green.
         */
        public String getReadiness() {
            if (!hasPhone()) {
                return "لا يوجد";
            }

            if (!isPhoneComplete()) {
                return "غير صالح";
            }

            return "جاهز للإرسال";
        }
    }
}
