/*
 * Drives a JavaFX screen that lists students or teachers from the database and sends the ticked
 * ones one general WhatsApp message: either text, or a single image, video, PDF or Word
 * attachment. initialize wires the table, toggles, text area and filters, then loads rows and
 * restores the last saved message type and content through WhatsAppSavedContentStore. A
 * FilteredList, rebuilt on each target switch, drives the table, and row selection listeners feed
 * updateCounters, which also enables or disables the send button. handleSend checks the draft,
 * asks for confirmation, then runs a background Task that builds BatchMessage items for
 * WhatsAppService and posts per-item status to an inner progress overlay on the FX thread.
 */
package controllers;

import helpers.whatsapp.WhatsAppAttachmentValidator;
import helpers.whatsapp.WhatsAppSavedContentStore;
import helpers.whatsapp.WhatsAppService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.zip.CRC32;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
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
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import main.SqliteConnection;

public class WhatsAppGeneralController implements Initializable {

    /**
     * Limit counted in Unicode code points, not chars, by the text area listener, and shown first
     * in the counter label as "limit / count".
     */
    private static final int MESSAGE_MAX_CHARS = 1000;
    /**
     * Sentinel id that means "no restriction" in FilterOption, and is also stored as the saf and
     * fasel id of every teacher row and of students with no detail row (the student query
     * coalesces them to -1). A real saf option, for example id 3, therefore never matches such a
     * student, while the "all" option matches everyone.
     */
    private static final int ALL_ID = -1;

    // =====================================================
    // نوع المستهدف: الطلاب / المعلمين
    // =====================================================
    private enum TargetType {
        STUDENTS,
        TEACHERS
    }

    /**
     * Each constant's name() is the key passed to WhatsAppSavedContentStore for the active type
     * and the saved file, so renaming a constant changes what persisted data it reads back; the
     * label feeds the file chooser title and the missing-attachment warning.
     */
    private enum MessageType {
        TEXT("نص"),
        IMAGE("صورة"),
        VIDEO("فيديو"),
        PDF("PDF"),
        WORD("Word");

        private final String label;

        MessageType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    @FXML
    private ToggleButton studentsTargetButton;

    @FXML
    private ToggleButton teachersTargetButton;

    @FXML
    private HBox studentFiltersBox;

    @FXML
    private ComboBox<FilterOption> safComboBox;

    @FXML
    private ComboBox<FilterOption> faselComboBox;

    @FXML
    private TextField searchField;

    @FXML
    private Label visibleCountLabel;

    @FXML
    private Label selectedCountLabel;

    @FXML
    private Label missingPhoneLabel;

    @FXML
    private TableView<RecipientRow> recipientsTable;

    @FXML
    private TableColumn<RecipientRow, Boolean> selectColumn;

    @FXML
    private TableColumn<RecipientRow, String> nameColumn;

    @FXML
    private TableColumn<RecipientRow, String> classColumn;

    @FXML
    private TableColumn<RecipientRow, String> phoneColumn;

    @FXML
    private TableColumn<RecipientRow, String> readinessColumn;

    @FXML
    private Button selectAllButton;

    @FXML
    private ToggleButton textTypeButton;

    @FXML
    private ToggleButton imageTypeButton;

    @FXML
    private ToggleButton videoTypeButton;

    @FXML
    private ToggleButton pdfTypeButton;

    @FXML
    private ToggleButton wordTypeButton;

    @FXML
    private StackPane messageTextBox;

    @FXML
    private TextArea messageTextArea;

    @FXML
    private Label messageCounterLabel;

    @FXML
    private VBox attachmentBox;

    @FXML
    private Label attachmentTypeLabel;

    @FXML
    private Button chooseFileButton;

    @FXML
    private Button removeFileButton;

    @FXML
    private Label selectedFileNameLabel;

    @FXML
    private Label selectedFileInfoLabel;

    @FXML
    private Button sendButton;

    @FXML
    private Button messageSettingsButton;

    @FXML
    private javafx.scene.layout.StackPane messageSettingsOverlay;

    @FXML
    private javafx.scene.layout.VBox messageSettingsDialog;

    @FXML
    private javafx.scene.layout.HBox messageCounterBox;

    @FXML
    private javafx.scene.control.Button cancelMessageSettingsButton;

    @FXML
    private javafx.scene.control.Button saveMessageSettingsButton;

    /**
     * Both lists are filled once by loadStudents and loadTeachers; switchTarget wraps whichever
     * one is active in a new FilteredList, so selections made on the inactive list stay stored in
     * its rows.
     */
    private final ObservableList<RecipientRow> studentRows = FXCollections.observableArrayList();
    private final ObservableList<RecipientRow> teacherRows = FXCollections.observableArrayList();
    /**
     * Null until the first switchTarget call; every method that reads it returns early or counts
     * zero while it is null, which lets filter listeners fire safely during initialize.
     */
    private FilteredList<RecipientRow> filteredRecipients;

    private TargetType targetType = TargetType.STUDENTS;
    private MessageType messageType = MessageType.TEXT;

    /**
     * The attachment currently shown in the editor; it may be a freshly chosen file or the file
     * returned by the store, and every change to it also resets selectedAttachmentValidation.
     */
    private File selectedFile;
    /**
     * Name shown to the user and sent as the attachment name; when blank, callers fall back to
     * selectedFile.getName().
     */
    private String selectedFileDisplayName = "";
    /**
     * Cache of the last WhatsAppAttachmentValidator result for non-image files. It is reused only
     * when matches(file) holds for the same file, by handleSend and by resolveAttachmentMimeType;
     * image checks never fill it.
     */
    private WhatsAppAttachmentValidator.ValidationResult selectedAttachmentValidation;
    /**
     * Set while combo items are replaced programmatically, so the value listeners skip clearing
     * the selection and refiltering for those internal changes.
     */
    private boolean updatingFilters;
    /**
     * True while a batch Task runs; handleSend returns at once when it is set, and updateCounters
     * keeps the send button disabled.
     */
    private boolean sending;
    /**
     * Captured when the settings overlay opens; cancelMessageSettings switches back to this type,
     * which reloads its saved content.
     */
    private MessageType settingsSnapshotType = MessageType.TEXT;
    private String settingsSnapshotText = "";
    private File settingsSnapshotFile;
    private String settingsSnapshotFileDisplayName = "";

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The setup calls run before any data is loaded, so listeners and cell factories are in
        // place when rows and combo items arrive.
        setupRecipientTable();
        setupTargetButtons();
        setupMessageTypeButtons();
        setupMessageTextArea();
        setupMessageSettingsOverlay();
        setupSearch();
        setupFilterListeners();

        // The store is initialized before switchMessageType below, because loading the saved text
        // or file reads from it.
        initializeSavedMessageStorage();

        // Rows are loaded before switchTarget so the first FilteredList wraps a filled list;
        // loadSafOptions comes after setupFilterListeners but suppresses them with
        // updatingFilters.
        loadStudents();
        loadTeachers();
        loadSafOptions();

        studentsTargetButton.setSelected(true);
        // switchTarget creates filteredRecipients and runs the first filter pass; it also selects
        // the button, so the line above only sets the start state early.
        switchTarget(TargetType.STUDENTS);
        // The persisted type decides which saved text or file the editor shows on open; an unknown
        // or missing value ends up as TEXT.
        switchMessageType(loadPersistedMessageType());
    }

    private void setupRecipientTable() {
        recipientsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // A fixed row height lets the table skip measuring each row.
        recipientsTable.setFixedCellSize(36);

        nameColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getName()));
        classColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getGroupLabel()));
        phoneColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getPhone()));
        readinessColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getReadiness()));
        // The checkbox cell below draws its own CheckBox that is not bound to this property; it
        // only copies the row state in updateItem, so code that changes selection in bulk must
        // call recipientsTable.refresh() to redraw the boxes.
        selectColumn.setCellValueFactory(cell -> cell.getValue().selectedProperty());

        selectColumn.setStyle("-fx-alignment: CENTER;");
        classColumn.setStyle("-fx-alignment: CENTER;");
        phoneColumn.setStyle("-fx-alignment: CENTER;");
        readinessColumn.setStyle("-fx-alignment: CENTER;");

        classColumn.setCellFactory(column -> createCenteredTextCell());
        phoneColumn.setCellFactory(column -> createCenteredTextCell());

        // One CheckBox per reused cell; the initializer block builds it once and updateItem
        // re-points it at whatever row the cell shows now.
        selectColumn.setCellFactory(column -> new TableCell<>() {
            private final CheckBox checkBox = new CheckBox();

            {
                setAlignment(Pos.CENTER);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                checkBox.setFocusTraversable(false);
                checkBox.setScaleX(0.75);
                checkBox.setScaleY(0.75);
                // A click on a row that is not ready for sending is undone by unticking the box
                // again, so only rows with a phone that normalizes can become selected.
                checkBox.setOnAction(e -> {
                    RecipientRow row = getTableRow() == null ? null : getTableRow().getItem();
                    if (row != null && row.isReadyForSend()) {
                        row.setSelected(checkBox.isSelected());
                    } else {
                        checkBox.setSelected(false);
                    }
                    // Counters are updated here as well as by the row's selection listener, so a
                    // rejected click still redraws the figures.
                    updateCounters();
                });
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must drop the graphic or it
                // would keep showing the previous row's box.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }

                RecipientRow row = getTableRow().getItem();
                // A row that is not ready shows a disabled box, and the box mirrors the row's
                // stored selection each time the cell is redrawn.
                checkBox.setDisable(!row.isReadyForSend());
                checkBox.setSelected(row.isSelected());
                setGraphic(checkBox);
            }
        });

        // Colours the readiness text: anything starting with the prefix that getReadiness returns
        // for ready rows is green, and both the no-phone and invalid-phone texts fall to red.
        readinessColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);

                setText(empty ? null : item);

                // Empty cells reset to the plain centred style, since a reused cell would
                // otherwise keep the last row's colour.
                if (empty || item == null) {
                    setStyle("-fx-alignment: CENTER;");
                    return;
                }

                if (item.startsWith("جاهز")) {
                    setStyle("-fx-alignment: CENTER; -fx-text-fill: #16a34a; -fx-font-weight: bold;");
                } else {
                    setStyle("-fx-alignment: CENTER; -fx-text-fill: #dc2626; -fx-font-weight: bold;");
                }
            }
        });
    }

    /**
     * Shared factory for the class and phone columns; setting text to null on empty rows keeps
     * reused cells from showing stale values.
     */
    private TableCell<RecipientRow, String> createCenteredTextCell() {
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
     * A ToggleGroup normally lets the selected button be clicked off; both the onAction handlers
     * and the group listener below put the selection back, so one of the two targets is selected
     * at any time.
     */
    private void setupTargetButtons() {
        ToggleGroup group = new ToggleGroup();
        studentsTargetButton.setToggleGroup(group);
        teachersTargetButton.setToggleGroup(group);

        styleSegmentButton(studentsTargetButton);
        styleSegmentButton(teachersTargetButton);

        // Clicking the already selected button unselects it before onAction runs, so the handler
        // reselects it and returns without a redundant switchTarget.
        studentsTargetButton.setOnAction(event -> {
            if (!studentsTargetButton.isSelected()) {
                studentsTargetButton.setSelected(true);
                return;
            }
            switchTarget(TargetType.STUDENTS);
        });

        teachersTargetButton.setOnAction(event -> {
            if (!teachersTargetButton.isSelected()) {
                teachersTargetButton.setSelected(true);
                return;
            }
            switchTarget(TargetType.TEACHERS);
        });

        // When the group is left with no toggle, the previous one is reselected; styles are
        // refreshed on every change either way.
        group.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            if (newToggle == null && oldToggle != null) {
                oldToggle.setSelected(true);
            }
            refreshSegmentStyles();
        });
    }

    /**
     * Adds a listener rather than styling directly, so any later selection change, including ones
     * made in code, restyles both buttons.
     */
    private void styleSegmentButton(ToggleButton button) {
        button.selectedProperty().addListener((obs, oldValue, selected) -> refreshSegmentStyles());
    }

    private void refreshSegmentStyles() {
        applySegmentStyle(studentsTargetButton, studentsTargetButton.isSelected());
        applySegmentStyle(teachersTargetButton, teachersTargetButton.isSelected());
    }

    /**
     * setStyle replaces the whole inline style string, so each branch must carry every property it
     * needs, not just the ones that differ.
     */
    private void applySegmentStyle(ToggleButton button, boolean selected) {
        if (button == null) {
            return;
        }

        if (selected) {
            button.setStyle(
                    "-fx-font-family: 'Cairo';" +
                            "-fx-font-weight: bold;" +
                            "-fx-background-color: #3566b8;" +
                            "-fx-text-fill: white;" +
                            "-fx-background-radius: 10;" +
                            "-fx-border-radius: 10;" +
                            "-fx-cursor: hand;"
            );
        } else {
            button.setStyle(
                    "-fx-font-family: 'Cairo';" +
                            "-fx-font-weight: bold;" +
                            "-fx-background-color: #ffffff;" +
                            "-fx-text-fill: #475569;" +
                            "-fx-border-color: #d9e3f0;" +
                            "-fx-background-radius: 10;" +
                            "-fx-border-radius: 10;" +
                            "-fx-cursor: hand;"
            );
        }
    }

    /**
     * Same one-always-selected pattern as the target buttons, for the five message types.
     */
    private void setupMessageTypeButtons() {
        ToggleGroup group = new ToggleGroup();
        textTypeButton.setToggleGroup(group);
        imageTypeButton.setToggleGroup(group);
        videoTypeButton.setToggleGroup(group);
        pdfTypeButton.setToggleGroup(group);
        wordTypeButton.setToggleGroup(group);

        configureMessageTypeButton(textTypeButton, MessageType.TEXT);
        configureMessageTypeButton(imageTypeButton, MessageType.IMAGE);
        configureMessageTypeButton(videoTypeButton, MessageType.VIDEO);
        configureMessageTypeButton(pdfTypeButton, MessageType.PDF);
        configureMessageTypeButton(wordTypeButton, MessageType.WORD);

        group.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            if (newToggle == null && oldToggle != null) {
                oldToggle.setSelected(true);
            }
            refreshMessageTypeStyles();
        });
    }

    /**
     * onAction handles user clicks only; the selectedProperty listener restyles all five buttons
     * whenever any of them changes, including when applyMessageType selects one in code.
     */
    private void configureMessageTypeButton(ToggleButton button, MessageType type) {
        button.setOnAction(e -> {
            if (!button.isSelected()) {
                button.setSelected(true);
                return;
            }
            switchMessageType(type);
        });
        button.selectedProperty().addListener((obs, oldValue, newValue) -> refreshMessageTypeStyles());
    }

    private void refreshMessageTypeStyles() {
        applyMessageTypeStyle(textTypeButton, textTypeButton.isSelected());
        applyMessageTypeStyle(imageTypeButton, imageTypeButton.isSelected());
        applyMessageTypeStyle(videoTypeButton, videoTypeButton.isSelected());
        applyMessageTypeStyle(pdfTypeButton, pdfTypeButton.isSelected());
        applyMessageTypeStyle(wordTypeButton, wordTypeButton.isSelected());
    }

    private void applyMessageTypeStyle(ToggleButton button, boolean selected) {
        if (button == null) {
            return;
        }

        if (selected) {
            button.setStyle(
                    "-fx-font-family: 'Cairo';" +
                            "-fx-font-weight: bold;" +
                            "-fx-background-color: #3566b8;" +
                            "-fx-text-fill: white;" +
                            "-fx-background-radius: 9;" +
                            "-fx-cursor: hand;"
            );
        } else {
            button.setStyle(
                    "-fx-font-family: 'Cairo';" +
                            "-fx-font-weight: bold;" +
                            "-fx-background-color: #ffffff;" +
                            "-fx-text-fill: #475569;" +
                            "-fx-border-color: #d9e3f0;" +
                            "-fx-border-radius: 9;" +
                            "-fx-background-radius: 9;" +
                            "-fx-cursor: hand;"
            );
        }
    }

    /**
     * The text area is laid out right to left for the form's own text.
     */
    private void setupMessageTextArea() {
        messageTextArea.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // The internal ".content" and ".scroll-pane" nodes exist only once the TextArea skin has
        // been created, so the lookups are deferred; run immediately they would return null and be
        // skipped.
        javafx.application.Platform.runLater(() -> {
            Node content = messageTextArea.lookup(".content");
            if (content != null) {
                content.setStyle(
                        "-fx-background-color: #f8fbff;" +
                                "-fx-background-insets: 0;" +
                                "-fx-background-radius: 0;" +
                                "-fx-border-color: transparent;" +
                                "-fx-border-width: 0;"
                );
            }

            Node scrollPane = messageTextArea.lookup(".scroll-pane");
            if (scrollPane != null) {
                scrollPane.setStyle(
                        "-fx-background-color: transparent;" +
                                "-fx-background-insets: 0;" +
                                "-fx-border-color: transparent;" +
                                "-fx-border-width: 0;"
                );
            }
        });

        // Text over the limit is cut at the code point boundary and written back; that setText
        // fires this listener again with the shortened text, which then updates the counter, so
        // this pass returns early. Example: pasting 1005 code points leaves 1000 and the label
        // reads "1000 / 1000"; offsetByCodePoints keeps a surrogate pair from being split.
        messageTextArea.textProperty().addListener((obs, oldValue, newValue) -> {
            String value = newValue == null ? "" : newValue;
            int count = value.codePointCount(0, value.length());
            if (count > MESSAGE_MAX_CHARS) {
                int end = value.offsetByCodePoints(0, MESSAGE_MAX_CHARS);
                String limited = value.substring(0, end);
                messageTextArea.setText(limited);
                messageTextArea.positionCaret(limited.length());
                return;
            }
            messageCounterLabel.setText(MESSAGE_MAX_CHARS + " / " + count);
        });

        // Initial text for an empty area, matching the format the listener writes.
        messageCounterLabel.setText("1000 / 0");
    }

    /**
     * Every keystroke reapplies the predicate; applyRecipientFilter reads the field itself, so the
     * listener's values are unused.
     */
    private void setupSearch() {
        searchField.textProperty().addListener((obs, oldValue, newValue) -> applyRecipientFilter());
    }

    /**
     * A saf change unticks students, reloads the fasel list (which resets it to the "all" entry
     * under updatingFilters, so the fasel listener stays quiet) and then filters once with the new
     * pair of values.
     */
    private void setupFilterListeners() {
        safComboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (updatingFilters) {
                return;
            }
            clearStudentSelectionForFilterChange();
            rebuildFaselCombo();
            applyRecipientFilter();
        });

        faselComboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (updatingFilters) {
                return;
            }
            clearStudentSelectionForFilterChange();
            applyRecipientFilter();
        });
    }

    /**
     * Only student rows are touched, since only students have these filters. Cleared rows would
     * otherwise keep their tick while hidden and show up ticked again when the filter changes
     * back; refresh redraws the unbound checkbox cells.
     */
    private void clearStudentSelectionForFilterChange() {
        for (RecipientRow row : studentRows) {
            if (row.isSelected()) {
                row.setSelected(false);
            }
        }
        recipientsTable.refresh();
    }

    /**
     * Rebuilds the FilteredList over the chosen list rather than filtering one combined list;
     * selections on the list being left stay in its rows and reappear when switching back.
     */
    private void switchTarget(TargetType newTarget) {
        targetType = newTarget;

        boolean students = targetType == TargetType.STUDENTS;

        studentsTargetButton.setSelected(students);
        teachersTargetButton.setSelected(!students);

        studentFiltersBox.setVisible(students);
        studentFiltersBox.setManaged(students);

        // Teacher rows have an empty group label, so the class column is hidden for them.
        classColumn.setVisible(students);

        ObservableList<RecipientRow> source = students ? studentRows : teacherRows;
        filteredRecipients = new FilteredList<>(source, row -> true);
        recipientsTable.setItems(filteredRecipients);

        // Clearing the search only fires the text listener when the field had text, so
        // applyRecipientFilter is also called directly to cover an already empty field.
        searchField.clear();
        applyRecipientFilter();
        refreshSegmentStyles();
    }

    /**
     * Order matters: applyMessageType sets messageType first, because loadSavedContentForType ends
     * in refreshSelectedFileView, whose labels depend on the current type; the type is persisted
     * last.
     */
    private void switchMessageType(MessageType newType) {
        MessageType safeType = newType == null ? MessageType.TEXT : newType;

        // النوع هو المصدر الرئيسي لإظهار محتوى أزرار الإعدادات العامة.
        applyMessageType(safeType);
        loadSavedContentForType(safeType);
        persistMessageType(safeType);
    }

    /**
     * The stored name is trimmed and upper-cased before valueOf, so " image " resolves to IMAGE;
     * an unknown name makes valueOf throw, which is caught and yields TEXT like an empty value
     * does.
     */
    private MessageType loadPersistedMessageType() {
        try {
            String savedType = WhatsAppSavedContentStore.loadGeneralActiveType();
            if (savedType != null && !savedType.trim().isEmpty()) {
                return MessageType.valueOf(savedType.trim().toUpperCase(Locale.ROOT));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return MessageType.TEXT;
    }

    /**
     * Failures are only printed, so a store error never blocks switching the type on screen.
     */
    private void persistMessageType(MessageType type) {
        try {
            MessageType safeType = type == null ? MessageType.TEXT : type;
            WhatsAppSavedContentStore.saveGeneralActiveType(safeType.name());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only visibility changes with the type; the text box, area, counter and attachment box all
     * stay managed, so they keep their layout slots while hidden.
     */
    private void applyMessageType(MessageType newType) {
        messageType = newType;

        textTypeButton.setSelected(newType == MessageType.TEXT);
        imageTypeButton.setSelected(newType == MessageType.IMAGE);
        videoTypeButton.setSelected(newType == MessageType.VIDEO);
        pdfTypeButton.setSelected(newType == MessageType.PDF);
        wordTypeButton.setSelected(newType == MessageType.WORD);

        boolean textMessage = newType == MessageType.TEXT;
        boolean hasAttachment = !textMessage;

        // Called before visibility changes so the attachment title and choose button text follow
        // the new type even when the attached file is unchanged.
        updateAttachmentLabels();

        if (messageTextBox != null) {
            messageTextBox.setVisible(textMessage);
            messageTextBox.setManaged(true);
        }
        messageTextArea.setVisible(textMessage);
        messageTextArea.setManaged(true);

        if (messageCounterBox != null) {
            messageCounterBox.setVisible(textMessage);
            messageCounterBox.setManaged(true);
        }

        attachmentBox.setVisible(hasAttachment);
        attachmentBox.setManaged(true);
        messageTextArea.setPromptText("اكتب نص الرسالة هنا...");
        refreshMessageTypeStyles();
    }

    /**
     * Errors here are printed rather than shown, so the screen still opens; later loads then fall
     * into their own catch paths.
     */
    private void initializeSavedMessageStorage() {
        try {
            WhatsAppSavedContentStore.initialize();
            WhatsAppSavedContentStore.cleanupGeneralOrphanFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * TEXT loads the saved text and drops any held file; attachment types load the saved file for
     * that type and leave the text area untouched. The validation cache is reset in both cases
     * because the loaded file may differ from the one validated before.
     */
    private void loadSavedContentForType(MessageType type) {
        if (type == null) {
            return;
        }

        try {
            if (type == MessageType.TEXT) {
                String savedText = WhatsAppSavedContentStore.loadGeneralText();
                messageTextArea.setText(savedText == null ? "" : savedText);
                selectedFile = null;
                selectedFileDisplayName = "";
                selectedAttachmentValidation = null;
                refreshSelectedFileView();
                return;
            }

            selectedFile = WhatsAppSavedContentStore.loadGeneralFile(type.name());
            selectedAttachmentValidation = null;
            // A display name is read only when a saved file exists; otherwise the name stays empty
            // so the view shows the no-file text.
            selectedFileDisplayName = selectedFile == null
                    ? ""
                    : safe(WhatsAppSavedContentStore.loadGeneralFileName(type.name()));
            refreshSelectedFileView();
        } catch (Exception ex) {
            // On failure only the state for the requested type is reset, keeping the screen
            // consistent with "nothing saved".
            if (type == MessageType.TEXT) {
                messageTextArea.setText("");
            } else {
                selectedFile = null;
                selectedFileDisplayName = "";
                selectedAttachmentValidation = null;
                refreshSelectedFileView();
            }
            ex.printStackTrace();
        }
    }

    /**
     * The overlay starts hidden; a click whose target is the dim backdrop itself, not a node
     * inside the dialog, cancels just as the cancel button does.
     */
    private void setupMessageSettingsOverlay() {
        if (messageSettingsOverlay != null) {
            messageSettingsOverlay.setVisible(false);
            messageSettingsOverlay.setManaged(true);
            messageSettingsOverlay.setOnMouseClicked(e -> {
                if (e.getTarget() == messageSettingsOverlay) {
                    cancelMessageSettings();
                }
            });
        }
    }

    @FXML
    private void handleOpenMessageSettings() {
        // Remembers the current type so a cancel can return to it.
        settingsSnapshotType = messageType;
        settingsSnapshotText = safe(messageTextArea.getText());
        settingsSnapshotFile = selectedFile;
        settingsSnapshotFileDisplayName = selectedFileDisplayName;

        if (messageSettingsOverlay != null) {
            messageSettingsOverlay.setVisible(true);
            messageSettingsOverlay.toFront();
        }
    }

    /**
     * TEXT saves the area content; attachment types save the held file through the store, which
     * returns the file to keep, then prepare it or clear any prepared media in WhatsAppService.
     * Persisting the type and hiding the overlay happen only after both succeed.
     */
    @FXML
    private void handleSaveMessageSettings() {
        try {
            if (messageType == MessageType.TEXT) {
                WhatsAppSavedContentStore.saveGeneralText(safe(messageTextArea.getText()));
                // تغيير النص يلغي أي معاينة مؤقتة محفوظة سابقًا لأن الرسالة اختلفت.
                WhatsAppService.getInstance().clearPreparedMedia();
            } else {
                // The display name is taken before saving because selectedFile is replaced by
                // whatever saveGeneralFile returns; the name the user saw is kept for that
                // returned file, and falls back to the chosen file's own name when blank.
                String displayNameBeforeSave = selectedFile == null
                        ? ""
                        : (selectedFileDisplayName == null || selectedFileDisplayName.isBlank()
                                ? selectedFile.getName()
                                : selectedFileDisplayName);

                // A null return from the store means no file is kept, which empties the display
                // name and makes the branch below clear prepared media.
                selectedFile = WhatsAppSavedContentStore.saveGeneralFile(messageType.name(), selectedFile);
                selectedAttachmentValidation = null;
                selectedFileDisplayName = selectedFile == null ? "" : displayNameBeforeSave;
                refreshSelectedFileView();

                // المرفق المحفوظ يُجهَّز للدفعة التالية، وبدونه تُلغى أي معاينة سابقة.
                WhatsAppService service = WhatsAppService.getInstance();
                if (selectedFile == null) {
                    service.clearPreparedMedia();
                } else {
                    String preparedName = selectedFileDisplayName == null || selectedFileDisplayName.isBlank()
                            ? selectedFile.getName()
                            : selectedFileDisplayName.trim();
                    // The validation cache was reset above, so for video, PDF and Word
                    // resolveAttachmentMimeType uses its per-type defaults here, while images get
                    // their type from the extension.
                    service.prepareMediaForNextBatch(
                            selectedFile.toPath(),
                            preparedName,
                            resolveAttachmentMimeType(selectedFile, messageType)
                    );
                }
            }
            // Skipped when saving throws, so the overlay stays open and the error is shown with a
            // fallback text when the exception has no message.
            persistMessageType(messageType);
            hideMessageSettings();
        } catch (Exception ex) {
            showError("تعذر حفظ إعداد الرسالة", ex.getMessage() == null ? "حدث خطأ أثناء حفظ إعداد واتساب." : ex.getMessage());
        }
    }

    @FXML
    private void handleCancelMessageSettings() {
        cancelMessageSettings();
    }

    /**
     * Goes through switchMessageType so the saved text or file is loaded again from the store,
     * replacing whatever was edited in the overlay.
     */
    private void cancelMessageSettings() {
        // لا يتم حفظ التعديلات في نافذة الإعداد العام إلا عند الضغط على حفظ.
        // إغلاق النافذة بأي طريقة أخرى يعيد العرض إلى آخر محتوى محفوظ.
        switchMessageType(settingsSnapshotType);
        hideMessageSettings();
    }

    private void hideMessageSettings() {
        if (messageSettingsOverlay != null) {
            messageSettingsOverlay.setVisible(false);
        }
    }

    /**
     * The info label is optional in the layout and is null-checked, while the name label and
     * remove button are used directly.
     */
    private void refreshSelectedFileView() {
        updateAttachmentLabels();

        if (selectedFile == null) {
            selectedFileNameLabel.setText("لم يتم اختيار ملف");
            if (selectedFileInfoLabel != null) {
                selectedFileInfoLabel.setText("");
            }
            removeFileButton.setDisable(true);
            return;
        }

        // Blank display names fall back to the file's own name, so a file restored without a
        // stored name still shows something.
        selectedFileNameLabel.setText(selectedFileDisplayName == null || selectedFileDisplayName.isBlank()
                ? selectedFile.getName()
                : selectedFileDisplayName);

        if (selectedFileInfoLabel != null) {
            selectedFileInfoLabel.setText("");
        }
        removeFileButton.setDisable(false);
    }

    /**
     * Returns early if the labels were not injected. The button reads "choose" when no file is
     * held and "change" when one is; the default case throws for any type added later without a
     * case of its own.
     */
    private void updateAttachmentLabels() {
        if (chooseFileButton == null || attachmentTypeLabel == null) {
            return;
        }

        String title;
        String chooseText;
        String changeText;

        switch (messageType) {
            case IMAGE:
                title = "الصورة المرفقة";
                chooseText = "اختيار صورة";
                changeText = "تغيير الصورة";
                break;
            case VIDEO:
                title = "الفيديو المرفق";
                chooseText = "اختيار فيديو";
                changeText = "تغيير الفيديو";
                break;
            case PDF:
                title = "ملف PDF المرفق";
                chooseText = "اختيار PDF";
                changeText = "تغيير PDF";
                break;
            case WORD:
                title = "ملف Word المرفق";
                chooseText = "اختيار Word";
                changeText = "تغيير Word";
                break;
            case TEXT:
                title = "الملف المرفق";
                chooseText = "اختيار ملف";
                changeText = "تغيير الملف";
                break;
            default:
                throw new IllegalStateException("نوع رسالة غير مدعوم: " + messageType);
        }

        attachmentTypeLabel.setText(title);
        chooseFileButton.setText(selectedFile == null ? chooseText : changeText);
    }

    /**
     * LEFT JOINs keep students that have no detail, saf or fasel row; COALESCE turns their missing
     * values into an empty phone, -1 ids and fasel number 0, which the loop below relies on.
     */
    private void loadStudents() {
        studentRows.clear();

        String sql = "SELECT s.student_id, s.student_name, "
                + "COALESCE(sd.phone, '') AS phone, "
                + "COALESCE(sd.saf_id, -1) AS saf_id, "
                + "COALESCE(sd.fasel_id, -1) AS fasel_id, "
                + "COALESCE(sf.saf_name, '') AS saf_name, "
                + "COALESCE(f.fasel_num, 0) AS fasel_num "
                + "FROM students s "
                + "LEFT JOIN student_details sd ON sd.student_id = s.student_id "
                + "LEFT JOIN safs sf ON sf.saf_id = sd.saf_id "
                + "LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                + "ORDER BY sf.saf_order ASC, f.fasel_num ASC, s.student_name ASC";

        // A null connection leaves pstmt null; try-with-resources skips closing null resources,
        // and the method returns with an empty list and no message.
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement pstmt = conn == null ? null : conn.prepareStatement(sql)) {

            if (pstmt == null) {
                return;
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int safId = rs.getInt("saf_id");
                    int faselId = rs.getInt("fasel_id");
                    int faselNum = rs.getInt("fasel_num");
                    String safName = safe(rs.getString("saf_name"));

                    // Group label examples: saf name "A" with fasel 3 gives "A / 3"; a blank saf
                    // name with fasel 3 gives the fasel word followed by 3; fasel 0 (no fasel)
                    // leaves just the saf name, which may be empty.
                    String groupLabel = safName;
                    if (faselNum > 0) {
                        groupLabel = safName.isBlank() ? "الفصل " + faselNum : safName + " / " + faselNum;
                    }

                    RecipientRow row = new RecipientRow(
                            rs.getInt("student_id"),
                            safe(rs.getString("student_name")),
                            groupLabel,
                            cleanPhoneValue(rs.getString("phone")),
                            safId,
                            faselId,
                            TargetType.STUDENTS
                    );
                    registerSelectionListener(row);
                    studentRows.add(row);
                }
            }
        } catch (SQLException ex) {
            // Rows read before the failure stay in the list; the error dialog is modal and blocks
            // initialize until closed.
            showError("تعذر تحميل الطلاب", ex.getMessage());
        }
    }

    /**
     * Teacher rows get no group label and ALL_ID for both ids, so the student-only filters never
     * apply to them.
     */
    private void loadTeachers() {
        teacherRows.clear();

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                return;
            }

            // The phone column is probed first so the query still runs on a teachers table without
            // it, returning an empty phone that makes those rows not ready.
            boolean hasPhone = tableHasColumn(conn, "teachers", "phone");
            String sql = hasPhone
                    ? "SELECT teacher_id, teacher_name, COALESCE(phone, '') AS phone FROM teachers ORDER BY teacher_name ASC"
                    : "SELECT teacher_id, teacher_name, '' AS phone FROM teachers ORDER BY teacher_name ASC";

            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    RecipientRow row = new RecipientRow(
                            rs.getInt("teacher_id"),
                            safe(rs.getString("teacher_name")),
                            "",
                            cleanPhoneValue(rs.getString("phone")),
                            ALL_ID,
                            ALL_ID,
                            TargetType.TEACHERS
                    );
                    registerSelectionListener(row);
                    teacherRows.add(row);
                }
            }
        } catch (SQLException ex) {
            showError("تعذر تحميل المعلمين", ex.getMessage());
        }
    }

    /**
     * LIMIT 0 returns no rows but still exposes the column list through the metadata, compared
     * case-insensitively. tableName is concatenated into the SQL text, so callers pass fixed
     * identifiers only, as the one call does.
     */
    private boolean tableHasColumn(Connection conn, String tableName, String columnName) throws SQLException {
        String sql = "SELECT * FROM " + tableName + " LIMIT 0";
        try (PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (columnName.equalsIgnoreCase(meta.getColumnName(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every loaded row gets this listener, so any selection change, from a cell, select all, clear
     * or after a send, refreshes the counters.
     */
    private void registerSelectionListener(RecipientRow row) {
        row.selectedProperty().addListener((obs, oldValue, newValue) -> updateCounters());
    }

    /**
     * The "all" entry is placed first and selected; the flag stops the saf listener from firing
     * during setItems and selectFirst, which is why rebuildFaselCombo is called directly
     * afterwards.
     */
    private void loadSafOptions() {
        List<FilterOption> options = new ArrayList<>();
        options.add(FilterOption.all("الكل"));

        String sql = "SELECT saf_id, saf_name FROM safs ORDER BY saf_order ASC, saf_name ASC";
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement pstmt = conn == null ? null : conn.prepareStatement(sql)) {

            if (pstmt != null) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        options.add(new FilterOption(rs.getInt("saf_id"), safe(rs.getString("saf_name"))));
                    }
                }
            }
        } catch (SQLException ex) {
            showError("تعذر تحميل الصفوف", ex.getMessage());
        }

        updatingFilters = true;
        safComboBox.setItems(FXCollections.observableArrayList(options));
        safComboBox.getSelectionModel().selectFirst();
        updatingFilters = false;

        rebuildFaselCombo();
    }

    /**
     * Fasels are queried only for a specific saf; with "all" or no saf only the "all" entry is
     * offered. Fasel options show their number as text and the combo is reset to its first entry
     * under updatingFilters.
     */
    private void rebuildFaselCombo() {
        FilterOption saf = safComboBox.getValue();
        List<FilterOption> options = new ArrayList<>();
        options.add(FilterOption.all("الكل"));

        if (saf != null && !saf.isAll()) {
            String sql = "SELECT fasel_id, fasel_num FROM fasels WHERE saf_id = ? ORDER BY fasel_num ASC";
            try (Connection conn = SqliteConnection.connect();
                 PreparedStatement pstmt = conn == null ? null : conn.prepareStatement(sql)) {

                if (pstmt != null) {
                    pstmt.setInt(1, saf.getId());
                    try (ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            int number = rs.getInt("fasel_num");
                            options.add(new FilterOption(rs.getInt("fasel_id"), String.valueOf(number)));
                        }
                    }
                }
            } catch (SQLException ex) {
                showError("تعذر تحميل الفصول", ex.getMessage());
            }
        }

        updatingFilters = true;
        faselComboBox.setItems(FXCollections.observableArrayList(options));
        faselComboBox.getSelectionModel().selectFirst();
        updatingFilters = false;
    }

    /**
     * The query is lower-cased once outside the predicate, while the combo values are read inside
     * it at evaluation time. setPredicate with a fresh lambda makes the FilteredList re-test every
     * row even when the criteria look unchanged.
     */
    private void applyRecipientFilter() {
        if (filteredRecipients == null) {
            return;
        }

        String query = safe(searchField.getText()).trim().toLowerCase(Locale.ROOT);

        filteredRecipients.setPredicate(row -> {
            // Teachers skip the saf and fasel tests and are filtered by text only.
            if (targetType == TargetType.STUDENTS) {
                FilterOption saf = safComboBox.getValue();
                FilterOption fasel = faselComboBox.getValue();

                if (!matchesIdFilter(row.getSafId(), saf)) {
                    return false;
                }
                if (!matchesIdFilter(row.getFaselId(), fasel)) {
                    return false;
                }
            }

            if (query.isBlank()) {
                return true;
            }

            // Search matches a substring of name, phone or group label; for example a query "05"
            // keeps any row whose phone contains "05".
            return row.getName().toLowerCase(Locale.ROOT).contains(query)
                    || row.getPhone().toLowerCase(Locale.ROOT).contains(query)
                    || row.getGroupLabel().toLowerCase(Locale.ROOT).contains(query);
        });

        updateCounters();
    }

    /**
     * A null or "all" option passes every row; otherwise the ids must be equal, so rows holding -1
     * pass only under "all".
     */
    private boolean matchesIdFilter(int actualId, FilterOption option) {
        return option == null || option.isAll() || actualId == option.getId();
    }

    /**
     * Works on visible rows only: ready rows are ticked and rows that are not ready are explicitly
     * unticked; refresh is needed because the checkbox cells are not bound.
     */
    @FXML
    private void handleSelectAll() {
        if (filteredRecipients == null) {
            return;
        }

        for (RecipientRow row : filteredRecipients) {
            if (row.isReadyForSend()) {
                row.setSelected(true);
            } else {
                row.setSelected(false);
            }
        }
        updateCounters();
        recipientsTable.refresh();
    }

    /**
     * Unlike select all, this clears every row of the active list, including rows hidden by the
     * current filters.
     */
    @FXML
    private void handleClearSelection() {
        ObservableList<RecipientRow> source = targetType == TargetType.STUDENTS ? studentRows : teacherRows;
        for (RecipientRow row : source) {
            row.setSelected(false);
        }
        updateCounters();
        recipientsTable.refresh();
    }

    /**
     * Each type limits the dialog to its extensions; TEXT returns before any dialog is shown. A
     * cancelled dialog returns null and leaves the held file as it was.
     */
    @FXML
    private void handleChooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("اختيار " + messageType.getLabel());

        switch (messageType) {
            case TEXT:
                return;
            case IMAGE:
                chooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("الصور", "*.jpg", "*.jpeg", "*.png", "*.webp")
                );
                break;
            case VIDEO:
                chooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("الفيديو", "*.3gp", "*.avi", "*.flv", "*.mkv", "*.mov", "*.mp4")
                );
                break;
            case PDF:
                chooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("PDF", "*.pdf")
                );
                break;
            case WORD:
                chooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("Word", "*.doc", "*.docx")
                );
                break;
        }

        Window owner = chooseFileButton.getScene() == null ? null : chooseFileButton.getScene().getWindow();
        File file = chooser.showOpenDialog(owner);
        if (file != null) {
            // Passing false forces a full check of the newly chosen file instead of trusting any
            // cached result; for video, PDF and Word a passing check also refreshes the cache.
            if (!validateAttachment(file, messageType, false)) {
                return;
            }

            selectedFile = file;
            selectedFileDisplayName = file.getName();
            refreshSelectedFileView();
        }
    }

    @FXML
    private void handleRemoveFile() {
        clearSelectedFile();
    }

    /**
     * The label refresh is skipped when any of the three nodes was not injected, while the state
     * fields are still reset.
     */
    private void clearSelectedFile() {
        selectedFile = null;
        selectedFileDisplayName = "";
        selectedAttachmentValidation = null;
        if (selectedFileNameLabel != null && selectedFileInfoLabel != null && removeFileButton != null) {
            refreshSelectedFileView();
        }
    }

    /**
     * Only selected rows that are visible under the current filters are sent, since
     * getSelectedRecipients reads the filtered list.
     */
    @FXML
    private void handleSend() {
        if (sending) {
            return;
        }

        List<RecipientRow> selected = getSelectedRecipients();
        if (selected.isEmpty()) {
            showWarning("لم يتم تحديد مستهدفين", "حدد طالبًا أو أكثر / معلمًا أو أكثر قبل الإرسال.");
            return;
        }

        List<RecipientRow> readyRows = new ArrayList<>();
        for (RecipientRow row : selected) {
            if (row.isReadyForSend()) {
                readyRows.add(row);
            }
        }

        if (readyRows.isEmpty()) {
            showWarning("لا توجد أرقام جوال صالحة", "لا يوجد ضمن الأسماء المحددة رقم جوال صالح للإرسال.");
            return;
        }

        // Type, target, text and attachment are copied into locals here, so the background Task
        // works from fixed values and never reads the UI or the mutable fields.
        MessageType sendType = messageType;
        TargetType sendTargetType = targetType;

        String text = sendType == MessageType.TEXT ? safe(messageTextArea.getText()).trim() : "";
        File attachment = sendType == MessageType.TEXT ? null : selectedFile;
        String attachmentName = attachment == null
                ? ""
                : (selectedFileDisplayName == null || selectedFileDisplayName.isBlank()
                ? attachment.getName()
                : selectedFileDisplayName.trim());

        if (sendType == MessageType.TEXT && text.isBlank()) {
            showWarning("الرسالة فارغة", "اكتب نص الرسالة قبل الإرسال.");
            return;
        }

        if (sendType != MessageType.TEXT) {
            if (attachment == null) {
                showWarning("لا يوجد مرفق", "اختر ملف " + sendType.getLabel() + " قبل الإرسال.");
                return;
            }

            // A file can vanish between choosing and sending, so existence is checked again before
            // the validation, which may reuse its cached result here.
            if (!attachment.isFile()) {
                showWarning("المرفق غير موجود", "الملف المحدد لم يعد موجودًا. اختر الملف مرة أخرى.");
                return;
            }

            if (!validateAttachment(attachment, sendType, true)) {
                return;
            }
        }

        // MIME type is resolved on the FX thread, while the validation cache still matches the
        // file.
        String attachmentMimeType = sendType == MessageType.TEXT
                ? ""
                : resolveAttachmentMimeType(attachment, sendType);

        // بعد حفظ الإعداد وإغلاق النافذة يظهر لنا هذا السؤال قبل فتح واتساب والإرسال الحقيقي.
        if (!confirmBatchSend(readyRows.size())) {
            return;
        }

        // The Task and the success handler work on this copy, so the success handler unticks
        // exactly the rows that were sent.
        List<RecipientRow> rowsToSend = new ArrayList<>(readyRows);

        // Null for TEXT; text messages are built without a media kind.
        WhatsAppService.MediaKind mediaKind = toMediaKind(sendType);
        WhatsAppBatchProgressOverlay progressOverlay = new WhatsAppBatchProgressOverlay();
        // The screen is locked before the Task starts, so a second click cannot start another
        // batch.
        setSendingState(true);

        // call() runs on the worker thread; each service step can block, and any exception from
        // them ends the Task in the failed state, handled by setOnFailed. updateMessage texts
        // reach the send button through the binding below.
        Task<WhatsAppService.BatchResult> task = new Task<>() {
            @Override
            protected WhatsAppService.BatchResult call() {
                WhatsAppService service = WhatsAppService.getInstance();

                updateMessage("جاري فتح WhatsApp Web...");
                service.openWhatsAppWeb();

                updateMessage("جاري التحقق من إضافة Alwakeel Plus...");
                service.waitUntilExtensionConnected();

                updateMessage("جاري التحقق من WhatsApp...");
                service.waitUntilLoggedIn();

                // Raises the app window once the service reports a login, posting the work to the
                // FX thread itself.
                bringAlwakeelWindowToFront();

                updateMessage("جاري تجهيز الرسائل...");

                List<WhatsAppService.BatchMessage> batchMessages = new ArrayList<>(rowsToSend.size());
                List<WhatsAppProgressSeed> progressItems = new ArrayList<>(rowsToSend.size());

                int index = 0;
                for (RecipientRow row : rowsToSend) {
                    index++;
                    // Item ids combine target, row id and position, for example "students-42-1",
                    // so ids stay distinct even if the same row id appears twice.
                    String itemId = sendTargetType.name().toLowerCase(Locale.ROOT) + "-" + row.getId() + "-" + index;
                    try {
                        // normalizePhone throws IllegalArgumentException for a number it cannot
                        // use; such rows are still added as pre-failed messages with the raw
                        // phone, so they appear in the progress list and the final counts instead
                        // of being dropped.
                        String normalizedPhone = service.normalizePhone(row.getPhone());
                        if (sendType == MessageType.TEXT) {
                            batchMessages.add(new WhatsAppService.BatchMessage(
                                    itemId, row.getName(), normalizedPhone, text
                            ));
                        } else {
                            batchMessages.add(WhatsAppService.BatchMessage.media(
                                    itemId, row.getName(), normalizedPhone, "", mediaKind, attachment.toPath(), attachmentName, attachmentMimeType
                            ));
                        }
                        // Each message gets a matching progress seed with the same id, so status
                        // callbacks can find its row in the overlay.
                        progressItems.add(new WhatsAppProgressSeed(itemId, row.getName(), "pending", ""));
                    } catch (IllegalArgumentException ex) {
                        String reason = ex.getMessage() == null || ex.getMessage().isBlank()
                                ? "تعذر التحقق"
                                : ex.getMessage();
                        if (sendType == MessageType.TEXT) {
                            batchMessages.add(WhatsAppService.BatchMessage.preFailed(
                                    itemId, row.getName(), row.getPhone(), text, reason
                            ));
                        } else {
                            batchMessages.add(WhatsAppService.BatchMessage.preFailedMedia(
                                    itemId, row.getName(), row.getPhone(), reason, "", mediaKind, attachment.toPath(), attachmentName, attachmentMimeType
                            ));
                        }
                        progressItems.add(new WhatsAppProgressSeed(itemId, row.getName(), "failed", reason));
                    }
                }

                // The overlay must be built on the FX thread, so a copy of the seeds is handed
                // over with runLater before the batch starts.
                List<WhatsAppProgressSeed> uiItems = new ArrayList<>(progressItems);
                javafx.application.Platform.runLater(() -> progressOverlay.show(uiItems));

                updateMessage("الإرسال جارٍ داخل WhatsApp Web...");
                // The status callback may be invoked off the FX thread, so each update is posted
                // with runLater before touching the overlay.
                return service.sendBatch(
                        batchMessages,
                        (updatedItemId, status, detail) ->
                                javafx.application.Platform.runLater(() ->
                                        progressOverlay.updateItem(updatedItemId, status, detail)
                                )
                );
            }
        };

        // While bound the button text cannot be set, so both handlers unbind before restoring the
        // normal label.
        sendButton.textProperty().bind(task.messageProperty());

        // Runs on the FX thread after call() returns. Sent rows are unticked whatever their
        // outcome; a null result removes the overlay and shows an error instead of a summary.
        task.setOnSucceeded(event -> {
            sendButton.textProperty().unbind();
            setSendingState(false);
            sendButton.setText("إرسال رسائل عامة");

            for (RecipientRow row : rowsToSend) {
                row.setSelected(false);
            }
            recipientsTable.refresh();
            updateCounters();

            WhatsAppService.BatchResult result = task.getValue();
            if (result != null) {
                progressOverlay.complete(result);
            } else {
                progressOverlay.dismiss();
                showError("تعذر إرسال واتساب", "لم تصل نتيجة عملية الإرسال.");
            }
        });

        // The overlay is removed entirely on failure, and the exception message is shown, with a
        // fallback text when none is given.
        task.setOnFailed(event -> {
            sendButton.textProperty().unbind();
            setSendingState(false);
            sendButton.setText("إرسال رسائل عامة");

            Throwable error = task.getException();
            progressOverlay.dismiss();
            showError(
                    "تعذر إرسال واتساب",
                    error == null || error.getMessage() == null
                            ? "تعذر تشغيل الإرسال عبر WhatsApp Web."
                            : error.getMessage()
            );
        });

        // A daemon thread does not keep the JVM running if the app closes mid-batch.
        Thread thread = new Thread(task, "whatsapp-general-batch-sender");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * showAndWait blocks until the dialog closes; only the send button returns true, while cancel
     * or closing the window returns false.
     */
    private boolean confirmBatchSend(int count) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("شاشة إرسال واتساب");

        if (recipientsTable != null && recipientsTable.getScene() != null && recipientsTable.getScene().getWindow() != null) {
            dialog.initOwner(recipientsTable.getScene().getWindow());
        }

        ButtonType send = new ButtonType("إرسال", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(send, cancel);

        Label title = new Label("تأكيد الإرسال");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_LEFT);
        title.setTextAlignment(TextAlignment.LEFT);
        title.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 18px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #0f172a;");

        Label message = new Label("سيتم إرسال " + count + " رسالة واتساب. هل تريد المتابعة؟");
        message.setWrapText(true);
        message.setMaxWidth(Double.MAX_VALUE);
        message.setAlignment(Pos.CENTER_LEFT);
        message.setTextAlignment(TextAlignment.LEFT);
        message.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        message.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #475569;");

        VBox content = new VBox(18, title, message);
        content.setPadding(new Insets(22));
        content.setPrefWidth(500);
        content.setAlignment(Pos.CENTER_RIGHT);
        content.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        content.setStyle("-fx-background-color: #ffffff;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setStyle("-fx-background-color: #f8fafc;-fx-font-family: 'Cairo';");

        Node sendNode = dialog.getDialogPane().lookupButton(send);
        if (sendNode != null) {
            sendNode.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-weight: bold;"
                            + "-fx-background-color: #16a34a;"
                            + "-fx-text-fill: white;"
                            + "-fx-background-radius: 9;"
                            + "-fx-padding: 8 30;"
                            + "-fx-cursor: hand;"
            );
        }

        Node cancelNode = dialog.getDialogPane().lookupButton(cancel);
        if (cancelNode != null) {
            cancelNode.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-weight: bold;"
                            + "-fx-background-color: #f1f5f9;"
                            + "-fx-text-fill: #475569;"
                            + "-fx-background-radius: 9;"
                            + "-fx-padding: 8 30;"
                            + "-fx-cursor: hand;"
            );
        }

        Optional<ButtonType> result = dialog.showAndWait();
        return result.isPresent() && result.get() == send;
    }

    /**
     * Called from the worker thread, so all stage work is posted with runLater. Always-on-top is
     * switched on briefly to lift the window above others and switched back off after 250 ms, but
     * only if it was off to begin with.
     */
    private void bringAlwakeelWindowToFront() {
        // يعمل فقط عند بدء الإرسال الحقيقي، وليس عند فتح شاشة الإعداد.
        javafx.application.Platform.runLater(() -> {
            if (recipientsTable == null || recipientsTable.getScene() == null) {
                return;
            }

            javafx.stage.Window window = recipientsTable.getScene().getWindow();
            // Nothing happens when the window is not a showing Stage.
            if (!(window instanceof javafx.stage.Stage stage) || !stage.isShowing()) {
                return;
            }

            boolean wasAlwaysOnTop = stage.isAlwaysOnTop();

            if (stage.isIconified()) {
                stage.setIconified(false);
            }

            if (!wasAlwaysOnTop) {
                stage.setAlwaysOnTop(true);
            }

            stage.toFront();
            stage.requestFocus();

            if (!wasAlwaysOnTop) {
                javafx.animation.Timeline releaseAlwaysOnTop = new javafx.animation.Timeline(
                        new javafx.animation.KeyFrame(
                                javafx.util.Duration.millis(250),
                                event -> stage.setAlwaysOnTop(false)
                        )
                );
                releaseAlwaysOnTop.setCycleCount(1);
                releaseAlwaysOnTop.play();
            }
        });
    }

    /**
     * Prefers the StackPane that holds the settings overlay; otherwise climbs from the table to
     * the nearest StackPane ancestor. A null result makes the progress overlay skip showing
     * itself.
     */
    private StackPane getProgressHostStackPane() {
        if (messageSettingsOverlay != null && messageSettingsOverlay.getParent() instanceof StackPane host) {
            return host;
        }

        Node node = recipientsTable;
        while (node != null) {
            if (node instanceof StackPane host) {
                return host;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * PDF and Word both go out as documents; TEXT maps to null, matching how handleSend builds
     * text messages.
     */
    private WhatsAppService.MediaKind toMediaKind(MessageType type) {
        return switch (type) {
            case IMAGE -> WhatsAppService.MediaKind.IMAGE;
            case VIDEO -> WhatsAppService.MediaKind.VIDEO;
            case PDF, WORD -> WhatsAppService.MediaKind.DOCUMENT;
            case TEXT -> null;
        };
    }

    /**
     * The final updateCounters call recomputes the send button's disabled state from the new
     * sending flag.
     */
    private void setSendingState(boolean value) {
        sending = value;
        recipientsTable.setDisable(value);
        selectAllButton.setDisable(value);
        studentsTargetButton.setDisable(value);
        teachersTargetButton.setDisable(value);
        studentFiltersBox.setDisable(value);
        searchField.setDisable(value);
        messageSettingsButton.setDisable(value);
        textTypeButton.setDisable(value);
        imageTypeButton.setDisable(value);
        videoTypeButton.setDisable(value);
        pdfTypeButton.setDisable(value);
        wordTypeButton.setDisable(value);
        updateCounters();
    }

    /**
     * Reads the filtered view, so rows ticked but currently hidden are left out.
     */
    private List<RecipientRow> getSelectedRecipients() {
        List<RecipientRow> selected = new ArrayList<>();
        if (filteredRecipients == null) {
            return selected;
        }
        for (RecipientRow row : filteredRecipients) {
            if (row.isSelected()) {
                selected.add(row);
            }
        }
        return selected;
    }

    /**
     * All three figures cover only visible rows. Example: 10 visible rows with 3 ticked give "10",
     * "3" and the count of ticked rows without a phone, and the send button is enabled since 3 > 0
     * and no batch is running.
     */
    private void updateCounters() {
        int visible = filteredRecipients == null ? 0 : filteredRecipients.size();
        long selected = filteredRecipients == null ? 0 : filteredRecipients.stream().filter(RecipientRow::isSelected).count();
        long missingPhone = filteredRecipients == null ? 0 : filteredRecipients.stream()
                .filter(RecipientRow::isSelected)
                .filter(row -> !row.hasPhone())
                .count();

        visibleCountLabel.setText(String.valueOf(visible));
        selectedCountLabel.setText(String.valueOf(selected));
        missingPhoneLabel.setText(String.valueOf(missingPhone));
        sendButton.setDisable(sending || selected == 0);
    }

    /**
     * Only trims; full number checks happen in WhatsAppService.normalizePhone.
     */
    private String cleanPhoneValue(String phone) {
        if (phone == null) {
            return "";
        }
        return phone.trim();
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * يتحقق من صحة المرفق قبل اعتبار الملف جاهزًا للإرسال.
     *
     * الأنواع المسموحة هي الصور وملفات الفيديو وملفات PDF وملفات Microsoft Word.
     */
    private boolean validateAttachment(File file, MessageType type, boolean allowCachedValidation) {
        // Shared checks first: the file must exist, be readable and be non-empty. Images then go
        // through the size cap and the local byte checks and never touch the cache; other types
        // may reuse the cache or call WhatsAppAttachmentValidator, storing its result.
        if (file == null || !file.isFile() || !file.canRead()) {
            selectedAttachmentValidation = null;
            showWarning("الملف غير صالح", "تعذر العثور على الملف المحدد أو قراءته. اختر الملف مرة أخرى.");
            return false;
        }

        long size = file.length();
        if (size <= 0L) {
            selectedAttachmentValidation = null;
            showWarning("الملف فارغ", "لا يمكن اختيار ملف حجمه 0 بايت. اختر ملفًا صالحًا.");
            return false;
        }

        if (type == MessageType.IMAGE) {
            selectedAttachmentValidation = null;
            // 16777216 bytes is the 16 MB cap named in the warning; a 17,000,000-byte file is
            // reported as "16.2 MB" by formatFileSize.
            if (size > 16777216L) {
                showWarning(
                        "حجم الصورة كبير",
                        "الحد الأقصى للصورة هو 16 MB. حجم الملف المحدد: " + formatFileSize(size)
                );
                return false;
            }
            return validateImageAttachment(file);
        }

        // يُعاد استخدام نتيجة التحقق السابقة إذا كانت للملف نفسه.
        if (allowCachedValidation && selectedAttachmentValidation != null && selectedAttachmentValidation.matches(file)) {
            return true;
        }

        WhatsAppAttachmentValidator.AttachmentType attachmentType;
        // TEXT reaches the default branch here, since images were handled above.
        switch (type) {
            case VIDEO -> attachmentType = WhatsAppAttachmentValidator.AttachmentType.VIDEO;
            case PDF -> attachmentType = WhatsAppAttachmentValidator.AttachmentType.PDF;
            case WORD -> attachmentType = WhatsAppAttachmentValidator.AttachmentType.WORD;
            default -> {
                selectedAttachmentValidation = null;
                showWarning("نوع الملف غير صالح", "نوع المرفق غير مدعوم.");
                return false;
            }
        }

        try {
            // A passing result is kept for the same file, so the send path and the MIME lookup can
            // reuse it without validating again.
            selectedAttachmentValidation = WhatsAppAttachmentValidator.validate(file, attachmentType);
            return true;
        } catch (WhatsAppAttachmentValidator.ValidationException ex) {
            selectedAttachmentValidation = null;
            showWarning(ex.getTitle(), ex.getMessage());
            return false;
        }
    }

    /**
     * Images take their type from the lower-cased extension, so "photo.JPG" gives image/jpeg.
     * Other types use the cached validator result when it matches this file, else fixed defaults;
     * Word picks the docx type only for the extension "docx".
     */
    private String resolveAttachmentMimeType(File file, MessageType type) {
        if (file == null || type == null || type == MessageType.TEXT) {
            return "";
        }

        if (type == MessageType.IMAGE) {
            String extension = getFileExtension(file.getName());
            return switch (extension) {
                case "jpg", "jpeg" -> "image/jpeg";
                case "png" -> "image/png";
                case "webp" -> "image/webp";
                default -> "application/octet-stream";
            };
        }

        if (selectedAttachmentValidation != null && selectedAttachmentValidation.matches(file)) {
            return selectedAttachmentValidation.getMimeType();
        }

        return switch (type) {
            case VIDEO -> "video/mp4";
            case PDF -> "application/pdf";
            case WORD -> getFileExtension(file.getName()).equals("docx")
                    ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    : "application/msword";
            default -> "application/octet-stream";
        };
    }

    /**
     * Four gates in order: allowed extension, recognised header bytes, header agreeing with the
     * extension, then a structural check. Example: "photo.png" whose header is JPEG is detected as
     * "jpeg", fails the extension match and is rejected before any decoding.
     */
    private boolean validateImageAttachment(File file) {
        String extension = getFileExtension(file.getName());
        if (!extension.equals("jpg")
                && !extension.equals("jpeg")
                && !extension.equals("png")
                && !extension.equals("webp")) {
            showWarning(
                    "نوع الصورة غير مدعوم",
                    "الامتدادات المسموح بها للصور هي JPG و JPEG و PNG و WEBP."
            );
            return false;
        }

        String actualFormat;
        try {
            // An IOException while reading the header gets its own warning, separate from the
            // unknown-format case below.
            actualFormat = detectImageFormat(file);
        } catch (IOException ex) {
            showWarning("تعذر قراءة الصورة", "تعذر قراءة الملف المحدد. اختر صورة أخرى صالحة.");
            return false;
        }

        if (actualFormat == null) {
            showWarning(
                    "ملف الصورة غير صالح",
                    "محتوى الملف لا يطابق صورة JPG أو PNG أو WEBP صالحة. قد يكون امتداد الملف تم تغييره فقط."
            );
            return false;
        }

        boolean extensionMatches = switch (actualFormat) {
            case "jpeg" -> extension.equals("jpg") || extension.equals("jpeg");
            case "png" -> extension.equals("png");
            case "webp" -> extension.equals("webp");
            default -> false;
        };

        if (!extensionMatches) {
            showWarning(
                    "امتداد الصورة غير صحيح",
                    "امتداد الملف لا يطابق نوع الصورة الحقيقي. اختر الصورة الأصلية دون تغيير امتدادها."
            );
            return false;
        }

        try {
            // RuntimeExceptions are caught along with IOExceptions so a broken file surfaces as
            // the damaged-image warning rather than an uncaught error on the FX thread.
            boolean valid = switch (actualFormat) {
                case "jpeg" -> validateJpeg(file);
                case "png" -> validatePng(file);
                case "webp" -> validateWebp(file);
                default -> false;
            };

            if (!valid) {
                showWarning(
                        "الصورة تالفة",
                        "تعذر قراءة الصورة بشكل صحيح أو أن بياناتها غير مكتملة. اختر صورة سليمة."
                );
                return false;
            }
        } catch (IOException | RuntimeException ex) {
            showWarning(
                    "الصورة تالفة",
                    "تعذر قراءة الصورة بشكل صحيح أو أن بياناتها غير مكتملة. اختر صورة سليمة."
            );
            return false;
        }

        return true;
    }

    /**
     * Reads at most 12 bytes with a single read call, so read may be smaller than the file; each
     * format test first checks it got enough bytes. An empty file makes read return -1, every test
     * fails and null is returned.
     */
    private String detectImageFormat(File file) throws IOException {
        byte[] header = new byte[12];
        int read;

        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            read = in.read(header);
        }

        if (read >= 2
                && (header[0] & 0xFF) == 0xFF
                && (header[1] & 0xFF) == 0xD8) {
            return "jpeg";
        }

        if (read >= 8
                && (header[0] & 0xFF) == 0x89
                && header[1] == 'P'
                && header[2] == 'N'
                && header[3] == 'G'
                && header[4] == '\r'
                && header[5] == '\n'
                && header[6] == 0x1A
                && header[7] == '\n') {
            return "png";
        }

        if (read >= 12
                && header[0] == 'R'
                && header[1] == 'I'
                && header[2] == 'F'
                && header[3] == 'F'
                && header[8] == 'W'
                && header[9] == 'E'
                && header[10] == 'B'
                && header[11] == 'P') {
            return "webp";
        }

        return null;
    }

    /**
     * التحقق الخفيف من JPEG: Marker بداية JPEG، Marker نهاية JPEG، ثم محاولة القراءة الرسمية
     * بواسطة JavaFX.
     */
    private boolean validateJpeg(File file) throws IOException {
        // Four bytes is the minimum to hold both the two-byte start marker and the two-byte end
        // marker checked below.
        if (file.length() < 4L) {
            return false;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.readUnsignedByte() != 0xFF || raf.readUnsignedByte() != 0xD8) {
                return false;
            }

            // The last two bytes must be the end marker, so a file with trailing bytes after it is
            // rejected.
            raf.seek(raf.length() - 2L);
            if (raf.readUnsignedByte() != 0xFF || raf.readUnsignedByte() != 0xD9) {
                return false;
            }
        }

        // backgroundLoading is false, so the image is decoded right here; a decode error or a zero
        // width or height counts as invalid.
        Image image = new Image(file.toURI().toString(), false);
        return !image.isError() && image.getWidth() > 0 && image.getHeight() > 0;
    }

    /**
     * التحقق من بنية PNG الرسمية: تسلسل التوقيع، تماسك أطوال الـ Chunks، ومطابقة CRC32 لكل Chunk،
     * مع ضرورة وجود IHDR وIDAT وIEND. ثم تأتي محاولة القراءة الرسمية بواسطة JavaFX للتأكد من قابلية
     * فك ضغط الصورة فعليًا.
     */
    private boolean validatePng(File file) throws IOException {
        // Walks the file chunk by chunk after the signature. Each chunk is a 4-byte length, 4-byte
        // type, the data and a 4-byte CRC, so 12 bytes is the smallest chunk and less remaining
        // means truncation.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] signature = new byte[8];
            in.readFully(signature);
            byte[] expectedSignature = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
            for (int i = 0; i < expectedSignature.length; i++) {
                if (signature[i] != expectedSignature[i]) {
                    return false;
                }
            }

            long consumed = 8L;
            boolean hasIhdr = false;
            boolean hasIdat = false;
            boolean hasIend = false;

            while (consumed < file.length()) {
                if (file.length() - consumed < 12L) {
                    return false;
                }

                // readInt returns a signed value, so a length with the top bit set reads as
                // negative and is rejected with the 16 MiB cap.
                int length = in.readInt();
                consumed += 4L;
                if (length < 0 || length > 16 * 1024 * 1024) {
                    return false;
                }

                byte[] type = new byte[4];
                in.readFully(type);
                consumed += 4L;

                // The rest of the file must hold the data plus the CRC before the data array is
                // allocated.
                if (length + 4L > file.length() - consumed) {
                    return false;
                }

                byte[] data = new byte[length];
                in.readFully(data);
                consumed += length;

                // The stored CRC is widened to an unsigned long to compare with CRC32.getValue(),
                // which is computed over the type and data bytes.
                long storedCrc = Integer.toUnsignedLong(in.readInt());
                consumed += 4L;

                CRC32 crc = new CRC32();
                crc.update(type);
                crc.update(data);
                if (crc.getValue() != storedCrc) {
                    return false;
                }

                String chunkType = new String(type, StandardCharsets.US_ASCII);
                // The first chunk must be IHDR with 13 data bytes; later IHDR chunks pass this
                // test unchanged.
                if (!hasIhdr) {
                    if (!"IHDR".equals(chunkType) || length != 13) {
                        return false;
                    }
                    hasIhdr = true;
                }
                if ("IDAT".equals(chunkType)) {
                    hasIdat = true;
                }
                // IEND must be empty and ends the walk; the consumed check below then rejects any
                // bytes after it. Example: signature 8 + IHDR 25 + IDAT 12+n + IEND 12 must equal
                // the file length exactly.
                if ("IEND".equals(chunkType)) {
                    if (length != 0) {
                        return false;
                    }
                    hasIend = true;
                    break;
                }
            }

            if (!hasIhdr || !hasIdat || !hasIend || consumed != file.length()) {
                return false;
            }
        }

        Image image = new Image(file.toURI().toString(), false);
        return !image.isError() && image.getWidth() > 0 && image.getHeight() > 0;
    }

    /**
     * التحقق الخفيف من ملف WebP داخل حاوية RIFF: التوقيع، حجم الحاوية، وتماسك كل Chunk.
     * يُقبل فقط إذا انتهى الملف بعد Chunk صورة واحد على الأقل من نوع VP8 أو VP8L أو VP8X.
     */
    private boolean validateWebp(File file) throws IOException {
        // 20 bytes is the 12-byte RIFF header plus one 8-byte chunk header.
        if (file.length() < 20L) {
            return false;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] riff = new byte[4];
            raf.readFully(riff);
            if (!asciiEquals(riff, "RIFF")) {
                return false;
            }

            long declaredRiffSize = readUnsignedIntLE(raf);
            // The RIFF size counts everything after its first 8 bytes, so it plus 8 must equal the
            // file length; a file with 1000 bytes must declare 992.
            if (declaredRiffSize + 8L != raf.length()) {
                return false;
            }

            byte[] webp = new byte[4];
            raf.readFully(webp);
            if (!asciiEquals(webp, "WEBP")) {
                return false;
            }

            boolean foundImageChunk = false;

            while (raf.getFilePointer() < raf.length()) {
                long remaining = raf.length() - raf.getFilePointer();
                if (remaining < 8L) {
                    return false;
                }

                byte[] chunkTypeBytes = new byte[4];
                raf.readFully(chunkTypeBytes);
                String chunkType = new String(chunkTypeBytes, StandardCharsets.US_ASCII);
                long chunkSize = readUnsignedIntLE(raf);
                long chunkStart = raf.getFilePointer();
                // Chunk data is padded to an even length, so a chunk of size 5 occupies 6 bytes,
                // and the padded size must fit in the rest of the file.
                long paddedSize = chunkSize + (chunkSize & 1L);

                if (chunkSize < 0L || paddedSize > raf.length() - chunkStart) {
                    return false;
                }

                if ("VP8 ".equals(chunkType) || "VP8L".equals(chunkType) || "VP8X".equals(chunkType)) {
                    foundImageChunk = true;
                    if ("VP8X".equals(chunkType) && chunkSize < 10L) {
                        return false;
                    }
                    if ("VP8L".equals(chunkType) && chunkSize < 5L) {
                        return false;
                    }
                    if ("VP8 ".equals(chunkType) && chunkSize < 10L) {
                        return false;
                    }
                }

                // Seeks past the padded data; the loop stops only when the pointer reaches or
                // passes the end, and the return demands it lands exactly on the end.
                raf.seek(chunkStart + paddedSize);
            }

            return foundImageChunk && raf.getFilePointer() == raf.length();
        }
    }

    /**
     * Assembles four bytes least significant first into a long, so a size with the top bit set
     * stays positive; bytes 10 00 00 00 give 16.
     */
    private long readUnsignedIntLE(RandomAccessFile raf) throws IOException {
        long b0 = raf.readUnsignedByte();
        long b1 = raf.readUnsignedByte();
        long b2 = raf.readUnsignedByte();
        long b3 = raf.readUnsignedByte();
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * Each byte is read as an unsigned value before comparing with the expected character.
     */
    private boolean asciiEquals(byte[] bytes, String expected) {
        if (bytes == null || expected == null || bytes.length != expected.length()) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if ((char) (bytes[i] & 0xFF) != expected.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the text after the last dot, trimmed and lower-cased: "archive.tar.gz" gives "gz",
     * while "name." and "name" both give "".
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }

        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }

        return fileName.substring(dot + 1).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses 1024-based units with one decimal and an English locale so the decimal separator is a
     * dot; 1536 bytes gives "1.5 KB".
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.ENGLISH, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024.0) {
            return String.format(Locale.ENGLISH, "%.1f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format(Locale.ENGLISH, "%.1f GB", gb);
    }

    private void showInfo(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message);
    }

    private void showWarning(String title, String message) {
        showAlert(Alert.AlertType.WARNING, title, message);
    }

    private void showError(String title, String message) {
        // A blank or null message is replaced with a generic text so the dialog never shows an
        // empty body.
        showAlert(Alert.AlertType.ERROR, title, message == null || message.isBlank() ? "حدث خطأ غير متوقع." : message);
    }

    /**
     * Builds a custom Dialog instead of a stock Alert; the alert type only chooses the accent and
     * background colours. showAndWait blocks the caller until the single button or the window
     * close dismisses it.
     */
    private void showAlert(Alert.AlertType type, String titleText, String messageText) {
        Dialog<ButtonType> dialog = new Dialog<>();

        if (recipientsTable != null && recipientsTable.getScene() != null && recipientsTable.getScene().getWindow() != null) {
            dialog.initOwner(recipientsTable.getScene().getWindow());
        }

        dialog.setTitle(titleText);

        ButtonType closeType = new ButtonType("حسنًا", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(closeType);

        String accentColor;
        String lightColor;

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
        title.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 18px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #0f172a;");

        Label message = new Label(messageText == null ? "" : messageText);
        message.setWrapText(true);
        message.setMaxWidth(Double.MAX_VALUE);
        message.setAlignment(Pos.CENTER_LEFT);
        message.setTextAlignment(TextAlignment.LEFT);
        message.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        message.setStyle("-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #475569;"
                + "-fx-line-spacing: 3px;");

        VBox textBox = new VBox(6, title, message);
        textBox.setAlignment(Pos.CENTER_LEFT);
        textBox.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        HBox header = new HBox(14, textBox);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        VBox messageBox = new VBox(header);
        messageBox.setPadding(new Insets(18));
        messageBox.setStyle(
                "-fx-background-color: " + lightColor + ";"
                        + "-fx-background-radius: 12;"
                        + "-fx-border-color: " + accentColor + "33;"
                        + "-fx-border-radius: 12;"
        );

        VBox content = new VBox(messageBox);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        content.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        content.setStyle("-fx-background-color: #ffffff;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setStyle("-fx-background-color: #ffffff;-fx-font-family: 'Cairo';");

        Node closeButton = dialog.getDialogPane().lookupButton(closeType);
        if (closeButton != null) {
            closeButton.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 13px;"
                            + "-fx-font-weight: bold;"
                            + "-fx-background-color: " + accentColor + ";"
                            + "-fx-text-fill: white;"
                            + "-fx-background-radius: 9;"
                            + "-fx-padding: 7 28;"
                            + "-fx-cursor: hand;"
            );
        }

        dialog.showAndWait();
    }


    /**
     * Immutable hand-off from the worker thread to the overlay: blank names, null statuses and
     * null details get defaults, so ProgressRow never sees nulls.
     */
    private static final class WhatsAppProgressSeed {
        private final String itemId;
        private final String recipientName;
        private final String status;
        private final String detail;

        private WhatsAppProgressSeed(String itemId, String recipientName, String status, String detail) {
            this.itemId = itemId == null ? "" : itemId;
            this.recipientName = recipientName == null || recipientName.isBlank() ? "مستلم" : recipientName;
            this.status = status == null ? "pending" : status;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Inner class so it can reach getProgressHostStackPane. It goes show, then any number of
     * updateItem calls, then complete, and is removed by dismiss; every caller runs on the FX
     * thread.
     */
    private final class WhatsAppBatchProgressOverlay {
        private static final int AUTO_CLOSE_SECONDS = 15;

        /**
         * Insertion order follows the batch order, so chooseNextCurrent picks the first unfinished
         * item in send order and the scroll index matches the position in the list.
         */
        private final Map<String, ProgressRow> rowById = new LinkedHashMap<>();

        private StackPane overlay;
        private StackPane hostPane;
        private VBox panel;
        private VBox listBox;
        private ScrollPane listScroll;
        private Label progressLabel;
        private Label footerLabel;
        private Button stopButton;
        private Timeline closeTimeline;
        private String currentItemId = "";
        private boolean stopRequested;

        /**
         * Any earlier overlay is dismissed and state reset first. Without a host pane it returns
         * with overlay still null, so later updateItem, refreshProgress and complete calls do
         * nothing.
         */
        private void show(List<WhatsAppProgressSeed> seeds) {
            dismiss();
            rowById.clear();
            currentItemId = "";
            stopRequested = false;

            hostPane = getProgressHostStackPane();
            if (hostPane == null) {
                return;
            }

            overlay = new StackPane();
            overlay.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            overlay.setStyle("-fx-background-color: rgba(15, 23, 42, 0.18);");

            panel = new VBox();
            panel.setMaxWidth(520);
            panel.setMaxHeight(650);
            panel.setStyle(
                    "-fx-background-color: white;"
                            + "-fx-background-radius: 18;"
                            + "-fx-border-radius: 18;"
                            + "-fx-border-color: #dbe5df;"
                            + "-fx-effect: dropshadow(gaussian, rgba(15,23,42,0.20), 32, 0.15, 0, 8);"
            );

            Label title = new Label("إرسال رسائل واتساب");
            title.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 17px;"
                            + "-fx-font-weight: bold;"
                            + "-fx-text-fill: #0f172a;"
            );

            VBox titleBox = new VBox(title);
            HBox.setHgrow(titleBox, Priority.ALWAYS);

            progressLabel = new Label();
            progressLabel.setMinWidth(62);
            progressLabel.setAlignment(Pos.CENTER);
            progressLabel.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-weight: bold;"
                            + "-fx-text-fill: #0b6b4f;"
                            + "-fx-background-color: #eaf7f1;"
                            + "-fx-background-radius: 999;"
                            + "-fx-padding: 7 10;"
            );

            stopButton = new Button("إيقاف الإرسال");
            stopButton.setMinWidth(112);
            stopButton.setPrefHeight(34);
            stopButton.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 12px;"
                            + "-fx-font-weight: bold;"
                            + "-fx-text-fill: #b91c1c;"
                            + "-fx-background-color: #fee2e2;"
                            + "-fx-border-color: #fecaca;"
                            + "-fx-background-radius: 9;"
                            + "-fx-border-radius: 9;"
                            + "-fx-cursor: hand;"
            );
            stopButton.setOnAction(event -> requestStop());

            HBox header = new HBox(10, titleBox, progressLabel, stopButton);
            header.setAlignment(Pos.CENTER_RIGHT);
            header.setPadding(new Insets(8, 10, 8, 10));
            header.setStyle(
                    "-fx-background-color: #f7fbf9;"
                            + "-fx-background-radius: 18 18 0 0;"
                            + "-fx-border-color: transparent transparent #eef2f0 transparent;"
            );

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
            // Roughly 36 px per row, clamped to 160 to 430: 2 rows give 160, 5 rows give 180 and
            // 20 rows give 430.
            listScroll.setPrefViewportHeight(Math.min(430, Math.max(160, seeds.size() * 36)));
            listScroll.setMaxHeight(430);
            listScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
            VBox.setVgrow(listScroll, Priority.ALWAYS);

            footerLabel = new Label();
            footerLabel.setMaxWidth(Double.MAX_VALUE);
            footerLabel.setWrapText(true);
            footerLabel.setPadding(new Insets(11, 16, 11, 16));
            footerLabel.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 11px;"
                            + "-fx-text-fill: #64748b;"
                            + "-fx-background-color: #fafcfb;"
                            + "-fx-border-color: #eef2f0 transparent transparent transparent;"
                            + "-fx-background-radius: 0 0 18 18;"
            );

            panel.getChildren().setAll(header, listScroll, footerLabel);
            StackPane.setMargin(panel, new Insets(22));

            overlay.getChildren().add(panel);
            hostPane.getChildren().add(overlay);

            // Picks the first unfinished row before the first refresh, so the list opens with a
            // current item highlighted.
            chooseNextCurrent();
            refreshProgress();
        }

        /**
         * Ids not in the map are ignored. A blank status keeps the previous one, while the detail
         * is always replaced, null becoming empty.
         */
        private void updateItem(String itemId, String status, String detail) {
            if (overlay == null || itemId == null) {
                return;
            }

            ProgressRow row = rowById.get(itemId);
            if (row == null) {
                return;
            }

            row.status = status == null || status.isBlank() ? row.status : status;
            row.detail = detail == null ? "" : detail;

            // A row reporting "sending" becomes current; a terminal status clears current only if
            // it belonged to that row.
            if ("sending".equals(row.status)) {
                currentItemId = row.itemId;
            } else if (isTerminal(row.status) && row.itemId.equals(currentItemId)) {
                currentItemId = "";
            }

            chooseNextCurrent();
            refreshProgress();
        }

        /**
         * Keeps the current row while it is unfinished; otherwise moves to the first non-terminal
         * row in batch order, leaving the id empty when all rows are finished.
         */
        private void chooseNextCurrent() {
            if (!currentItemId.isBlank()) {
                ProgressRow current = rowById.get(currentItemId);
                if (current != null && !isTerminal(current.status)) {
                    return;
                }
                currentItemId = "";
            }

            for (ProgressRow row : rowById.values()) {
                if (!isTerminal(row.status)) {
                    currentItemId = row.itemId;
                    break;
                }
            }
        }

        /**
         * Redraws every row and recounts. "uncertain" counts as failed. The label reads total
         * first, so 10 rows with 3 finished show "10/3".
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

            int total = rowById.size();
            int completed = sent + failed + cancelled;
            progressLabel.setText(total + "/" + completed);

            ProgressRow current = rowById.get(currentItemId);
            // The footer prefers the stop message, then a general notice when no row is current,
            // then the current recipient and status.
            if (stopRequested && current != null) {
                footerLabel.setText("جارٍ إيقاف الإرسال بأمان بعد حسم حالة الرسالة الحالية...");
            } else if (stopRequested) {
                footerLabel.setText("تم طلب إيقاف الإرسال.");
            } else if (current == null) {
                footerLabel.setText("لا تغلق صفحة واتساب حتى اكتمال الإرسال.");
            } else {
                footerLabel.setText("الحالي: " + current.recipientName + " — الحالة: " + current.displayStatus(true));
            }

            // Scrolls proportionally to the current index: row 4 of 9 gives 4/8 = 0.5. The total >
            // 1 test avoids dividing by zero, and the value is applied in a later pulse.
            if (currentIndex >= 0 && total > 1 && listScroll != null) {
                double target = currentIndex / (double) (total - 1);
                javafx.application.Platform.runLater(() -> {
                    if (listScroll != null) {
                        listScroll.setVvalue(target);
                    }
                });
            }
        }

        /**
         * Replaces the progress content with a summary. The stopped figure comes from rows marked
         * "cancelled", while total, sent and failed come from the BatchResult; any stop picks the
         * stopped title first.
         */
        private void complete(WhatsAppService.BatchResult result) {
            if (overlay == null || panel == null || result == null) {
                return;
            }

            stopCountdown();

            int stopped = 0;
            for (ProgressRow row : rowById.values()) {
                if ("cancelled".equals(row.status)) {
                    stopped++;
                }
            }

            Label title = new Label(
                    stopped > 0
                            ? "تم إيقاف الإرسال"
                            : result.getFailed() == 0 ? "تم إرسال الرسائل بنجاح" : "اكتمل الإرسال مع بعض الملاحظات"
            );
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.CENTER);
            title.setPadding(new Insets(20, 18, 8, 18));
            title.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 18px;"
                            + "-fx-font-weight: bold;"
                            + "-fx-text-fill: #0f172a;"
            );

            HBox cards = new HBox(
                    8,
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
                Label stoppedLine = new Label(
                        "تم إيقاف " + stopped + " رسالة قبل إرسالها بناءً على طلب المستخدم."
                );
                stoppedLine.setWrapText(true);
                stoppedLine.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-text-fill: #92400e;");
                resultBox.getChildren().add(stoppedLine);
            }

            // Failed and uncertain rows are listed by name with a short reason from
            // friendlyFailure; the heading is added once, before the first such row.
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
                Label line = new Label(row.recipientName + " — " + friendlyFailure(row.detail));
                line.setWrapText(true);
                line.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-text-fill: #7f1d1d;");
                resultBox.getChildren().add(line);
            }

            // Red when there are failures, amber when only stops happened, and a success line only
            // when neither occurred.
            if (hasFailures) {
                resultBox.setStyle("-fx-background-color: #fef2f2;-fx-border-color: #fecaca;-fx-background-radius: 10;-fx-border-radius: 10;");
            } else if (stopped > 0) {
                resultBox.setStyle("-fx-background-color: #fffbeb;-fx-border-color: #fde68a;-fx-background-radius: 10;-fx-border-radius: 10;");
            } else {
                Label success = new Label("تمت معالجة جميع الرسائل المحددة.");
                success.setWrapText(true);
                success.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-text-fill: #166534;");
                resultBox.getChildren().add(success);
                resultBox.setStyle("-fx-background-color: #f0fdf4;-fx-border-color: #bbf7d0;-fx-background-radius: 10;-fx-border-radius: 10;");
            }

            VBox resultWrap = new VBox(resultBox);
            resultWrap.setPadding(new Insets(4, 14, 12, 14));

            Button closeButton = new Button();
            closeButton.setMaxWidth(Double.MAX_VALUE);
            closeButton.setPrefHeight(42);
            closeButton.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 15px;"
                            + "-fx-font-weight: bold;"
                            + "-fx-background-color: #0b6b4f;"
                            + "-fx-text-fill: white;"
                            + "-fx-background-radius: 10;"
                            + "-fx-cursor: hand;"
            );
            VBox.setMargin(closeButton, new Insets(0, 14, 16, 14));
            closeButton.setOnAction(event -> requestCloseAndDismiss());

            panel.getChildren().setAll(title, cards, resultWrap, closeButton);
            // The close button doubles as a countdown that closes the WhatsApp tab and the overlay
            // on its own.
            startCountdown(closeButton);
        }

        /**
         * Cards use min width 0 and max width unbounded so the HBox shares space evenly among the
         * four.
         */
        private VBox resultCard(String labelText, int value, String valueColor) {
            Label label = new Label(labelText);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setAlignment(Pos.CENTER);
            label.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 11px; -fx-text-fill: #64748b;");

            Label number = new Label(String.valueOf(value));
            number.setMaxWidth(Double.MAX_VALUE);
            number.setAlignment(Pos.CENTER);
            number.setStyle(
                    "-fx-font-family: 'Cairo';"
                            + "-fx-font-size: 17px;"
                            + "-fx-font-weight: bold;"
                            + "-fx-text-fill: " + valueColor + ";"
            );

            VBox card = new VBox(3, label, number);
            card.setAlignment(Pos.CENTER);
            card.setMinWidth(0);
            card.setMaxWidth(Double.MAX_VALUE);
            card.setPadding(new Insets(10, 8, 10, 8));
            card.setStyle("-fx-background-color: white;-fx-border-color: #e2e8f0;-fx-background-radius: 12;-fx-border-radius: 12;");
            return card;
        }

        /**
         * A one-element array holds the counter because the lambda can only capture effectively
         * final locals. The label shows 15 first; each one-second tick counts down, and the tick
         * that reaches 0 closes.
         */
        private void startCountdown(Button button) {
            final int[] remaining = {AUTO_CLOSE_SECONDS};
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
         * The countdown is stopped first so the timeline cannot fire again, then the service is
         * asked to close the tab and the overlay is removed.
         */
        private void requestCloseAndDismiss() {
            stopCountdown();
            WhatsAppService.getInstance().requestCloseWhatsAppTab();
            dismiss();
        }

        /**
         * Works once: later clicks return at once. The button is disabled and restyled, and the
         * service is asked to stop; later refreshes keep showing the stop text in the footer.
         */
        private void requestStop() {
            if (stopRequested) {
                return;
            }
            stopRequested = true;

            if (stopButton != null) {
                stopButton.setDisable(true);
                stopButton.setText("جارٍ الإيقاف...");
                stopButton.setStyle(
                        "-fx-font-family: 'Cairo';"
                                + "-fx-font-size: 12px;"
                                + "-fx-font-weight: bold;"
                                + "-fx-text-fill: #92400e;"
                                + "-fx-background-color: #fef3c7;"
                                + "-fx-border-color: #fde68a;"
                                + "-fx-background-radius: 9;"
                                + "-fx-border-radius: 9;"
                );
            }

            if (footerLabel != null) {
                footerLabel.setText("جارٍ إيقاف الإرسال بأمان...");
            }

            WhatsAppService.getInstance().requestStopActiveBatch();
        }

        private void stopCountdown() {
            if (closeTimeline != null) {
                closeTimeline.stop();
                closeTimeline = null;
            }
        }

        /**
         * Clears every node reference, so calls arriving after dismissal return early; rowById is
         * kept until the next show clears it.
         */
        private void dismiss() {
            stopCountdown();
            if (overlay != null && hostPane != null) {
                hostPane.getChildren().remove(overlay);
            }
            overlay = null;
            hostPane = null;
            panel = null;
            listBox = null;
            listScroll = null;
            progressLabel = null;
            footerLabel = null;
            stopButton = null;
        }

        /**
         * Four statuses end an item; "pending" and "sending" do not.
         */
        private boolean isTerminal(String status) {
            return "sent".equals(status) || "failed".equals(status) || "uncertain".equals(status) || "cancelled".equals(status);
        }

        /**
         * Maps raw failure details to one of three short texts by keyword, checked in order.
         * "NUMBER_NOT_REGISTERED" gives the not-registered text, a detail containing "ACK" gives
         * the not-confirmed text, and anything else gives the fallback.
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
         * Name and node are fixed once built; status and detail change through updateItem and are
         * redrawn by refresh.
         */
        private final class ProgressRow {
            private final String itemId;
            private final String recipientName;
            private final HBox node;
            private final Label statusLabel;
            private String status;
            private String detail;

            private ProgressRow(WhatsAppProgressSeed seed) {
                this.itemId = seed.itemId;
                this.recipientName = seed.recipientName;
                this.status = seed.status;
                this.detail = seed.detail;

                Label nameLabel = new Label(recipientName);
                nameLabel.setMaxWidth(Double.MAX_VALUE);
                nameLabel.setStyle("-fx-font-family: 'Cairo';-fx-font-size: 13px;-fx-font-weight: bold;-fx-text-fill: #0f172a;");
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
             * sending, else idle grey.
             */
            private void refresh(boolean current) {
                String text = displayStatus(current);
                statusLabel.setText(text);

                String statusColor;
                String background;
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

                statusLabel.setStyle(
                        "-fx-font-family: 'Cairo';"
                                + "-fx-font-size: 12px;"
                                + "-fx-font-weight: bold;"
                                + "-fx-text-fill: " + statusColor + ";"
                                + "-fx-background-color: " + background + ";"
                                + "-fx-background-radius: 999;"
                                + "-fx-padding: 5 8;"
                );
            }

            /**
             * A sending row whose detail mentions checking or "before sending" shows the checking
             * text; an unfinished row that is current shows checking, other unfinished rows show
             * ready.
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
                if ("sending".equals(status)) {
                    String value = detail == null ? "" : detail;
                    if (value.contains("التحقق") || value.contains("قبل الإرسال")) {
                        return "جاري التحقق";
                    }
                    return "جاري الإرسال";
                }
                return current ? "جاري التحقق" : "جاهز";
            }
        }
    }

    /**
     * The ComboBox shows options through toString, so the label is what appears in the list.
     */
    public static final class FilterOption {
        private final int id;
        private final String label;

        public FilterOption(int id, String label) {
            this.id = id;
            this.label = label == null ? "" : label;
        }

        /**
         * Builds the option that matches every row, with id ALL_ID.
         */
        public static FilterOption all(String label) {
            return new FilterOption(ALL_ID, label);
        }

        public int getId() {
            return id;
        }

        public boolean isAll() {
            return id == ALL_ID;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds one recipient's loaded data plus an observable selected flag; only the flag changes
     * after construction.
     */
    public static final class RecipientRow {
        private final int id;
        private final String name;
        private final String groupLabel;
        private final String phone;
        private final int safId;
        private final int faselId;
        private final TargetType targetType;
        private final BooleanProperty selected = new SimpleBooleanProperty(false);

        public RecipientRow(int id, String name, String groupLabel, String phone, int safId, int faselId, TargetType targetType) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.groupLabel = groupLabel == null ? "" : groupLabel;
            this.phone = phone == null ? "" : phone;
            this.safId = safId;
            this.faselId = faselId;
            this.targetType = targetType;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGroupLabel() {
            return groupLabel;
        }

        public String getPhone() {
            return phone;
        }

        public int getSafId() {
            return safId;
        }

        public int getFaselId() {
            return faselId;
        }

        public TargetType getTargetType() {
            return targetType;
        }

        /**
         * Only tells whether any phone text exists; isPhoneComplete decides whether it can be
         * used.
         */
        public boolean hasPhone() {
            return !phone.isBlank();
        }

        /**
         * Validates by calling WhatsAppService.normalizePhone and treating
         * IllegalArgumentException as invalid; the check runs again on each call, for example on
         * every cell redraw and counter update.
         */
        public boolean isPhoneComplete() {
            if (!hasPhone()) {
                return false;
            }

            try {
                WhatsAppService.getInstance().normalizePhone(phone);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * The gate used by the checkbox cell, select all and handleSend.
         */
        public boolean isReadyForSend() {
            return hasPhone() && isPhoneComplete();
        }

        /**
         * Three states: no phone, a phone that does not normalize, or ready; the readiness column
         * colours by the ready text's prefix.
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

        public BooleanProperty selectedProperty() {
            return selected;
        }

        public boolean isSelected() {
            return selected.get();
        }

        public void setSelected(boolean value) {
            selected.set(value);
        }
    }
}
