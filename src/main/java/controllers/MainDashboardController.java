/*
 * Runs the application's main window. It loads FXML pages into a central holder from a side menu,
 * keeps that menu locked until a startup access check passes, and shows a notification popup, a
 * floating toast message and modal dialogs. On initialize the menu is disabled, the start page is
 * loaded, and runStartupAccessCheck runs on a background thread. That check reads the newest local
 * signup row and asks LicenseApiClient for a verdict, then enables the menu, loads the signup
 * page, or shows a message and exits five seconds later. Notification changes go through
 * NotificationService and then re-read the unread count and, where needed, rebuild the card list.
 * The message and dialog methods move themselves onto the JavaFX thread when called from
 * elsewhere, and the dialogs block their caller until they close.
 */
package controllers;

import helpers.NotificationService;

import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.css.Styleable;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumnBase;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import main.HasMainController;
import main.LicenseApiClient;
import main.Main;
import main.SqliteConnection;

public class MainDashboardController implements Initializable {

    /**
     * Set to this controller at the start of initialize and handed out by getActiveInstance, so
     * code without a reference can still reach the dashboard; each later initialize overwrites it
     * with the newest instance.
     */
    private static MainDashboardController activeInstance;

    /**
     * Sent to LicenseApiClient.check together with the school phone, the device ID and
     * APP_VERSION, so changing either constant changes what the server is asked about.
     */
    private static final String PROGRAM_CODE = "alwakeelPlus";
    private static final String APP_VERSION = "2.9";

    @FXML
    private StackPane rootPane;
    @FXML
    private BorderPane mainBorderPane;
    @FXML
    private VBox sideMenu;

    @FXML
    private Button startMenuButton;
    @FXML
    private Button registrationMenuButton;
    @FXML
    private Button absenceStatisticsMenuButton;
    @FXML
    private Button violationStatisticsMenuButton;
    @FXML
    private Button busMenuButton;
    @FXML
    private Button mulakasMenuButton;
    @FXML
    private Button whatsAppMenuButton;
    @FXML
    private Button whatsAppGeneralMenuButton;
    @FXML
    private Button settingMenuButton;
    /**
     * Overlay shown by showLoader above the page while runWithLoader work is in progress; it is
     * hidden and unmanaged from initialize onward until then.
     */
    @FXML
    private StackPane loaderPane;
    /**
     * Preferred target of loadCenter; when it was not injected, pages go into the centre of
     * mainBorderPane instead.
     */
    @FXML
    private StackPane contentHolder;
    /**
     * Popup of notification cards; visibility and managed are always switched together so a hidden
     * popup takes no layout space.
     */
    @FXML
    private VBox notificationsPopup;
    @FXML
    private VBox notificationsList;
    @FXML
    private Label notificationsEmptyLabel;
    @FXML
    private HBox topMessageBar;
    @FXML
    private Label topMessageTitleLabel;
    @FXML
    private Label topMessageTextLabel;

    @FXML
    private Button notificationBellButton;
    /**
     * Unread-count badge on the bell; updateNotificationBadge resizes it and hides it entirely at
     * zero.
     */
    @FXML
    private Label notificationBadgeLabel;
    @FXML
    private StackPane notificationBellBox;
    @FXML
    private HBox dashboardHeader;
    @FXML
    private Label dashboardSchoolNameLabel;
    @FXML
    private Label dashboardStageLabel;

    /**
     * Two-second timer started with every floating message; when it finishes it calls
     * hideTopMessageBar. Each new message stops and replaces it, so the newest message always gets
     * its full time on screen.
     */
    private PauseTransition topMessageDelay;

    /**
     * Floating toast window and its card and labels, created lazily by ensureFloatingMessageStage
     * on the first message that finds an owner window; they stay null until then, which is why
     * every toast method checks them first.
     */
    private Stage topMessageStage;
    private VBox floatingMessageCard;
    private Label floatingMessageTitleLabel;
    private Label floatingMessageTextLabel;
    /**
     * Current fade animations, kept so a new message or a hide can stop a fade still in progress
     * before starting its own.
     */
    private FadeTransition topMessageFadeIn;
    private FadeTransition topMessageFadeOut;
    /**
     * Set once the owner-window listeners are added, so repeated stage setup cannot add a second
     * set of position listeners.
     */
    private boolean floatingMessageStageBound;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Set before any page is loaded, so code that calls getActiveInstance while those pages
        // load already sees this controller.
        activeInstance = this;
        if (loaderPane != null) {
            loaderPane.setVisible(false);
            loaderPane.setManaged(false);
        }
        if (topMessageBar != null) {
            topMessageBar.setVisible(false);
            topMessageBar.setManaged(false);
        }
        // Popup setup and the header read happen before the first page loads, so the badge count
        // and school name are in place when the window first shows.
        setupNotificationsPanel();
        refreshDashboardHeader();
        // The side menu stays disabled until the access check allows opening or the signup flow
        // calls openStartPageAfterSignup.
        disableSideMenu(true);
        loadCenter("/views/StartPage.fxml");
        // runLater defers the access check until initialize has returned and the start page is in
        // place; the check itself then moves to its own thread.
        Platform.runLater(this::runStartupAccessCheck);
    }

    /**
     * Each menu handler loads its page into the centre and then marks its own button active with
     * setActiveMenuButton; loading first means the highlight moves even if the load fails and is
     * only printed.
     */
    @FXML
    private void openStartPage(ActionEvent event) {
        loadCenter("/views/StartPage.fxml");
        setActiveMenuButton(startMenuButton);
    }

    @FXML
    private void openRegistrationPage(ActionEvent event) {
        loadCenter("/views/RegistrationPage.fxml");
        setActiveMenuButton(registrationMenuButton);
    }

    @FXML
    private void openAbsenceStatistics(ActionEvent event) {
        loadCenter("/views/AbsenceStatistics.fxml");
        setActiveMenuButton(absenceStatisticsMenuButton);
    }

    @FXML
    private void openViolationStatistics(ActionEvent event) {
        loadCenter("/views/ViolationStatistics.fxml");
        setActiveMenuButton(violationStatisticsMenuButton);
    }

    @FXML
    private void openBusPage(ActionEvent event) {
        loadCenter("/views/BusPage.fxml");
        setActiveMenuButton(busMenuButton);
    }

    @FXML
    private void openMulakasPage(ActionEvent event) {
        loadCenter("/views/MulakasPage.fxml");
        setActiveMenuButton(mulakasMenuButton);
    }

    @FXML
    private void openWhatsAppPage(ActionEvent event) {
        loadCenter("/views/WhatsAppPage.fxml");
        setActiveMenuButton(whatsAppMenuButton);
    }

    @FXML
    private void openWhatsAppGeneral(ActionEvent event) {
        loadCenter("/views/WhatsAppGeneral.fxml");
        setActiveMenuButton(whatsAppGeneralMenuButton);
    }

    @FXML
    private void openSettingPage(ActionEvent event) {
        loadCenter("/views/SettingPage.fxml");
        setActiveMenuButton(settingMenuButton);
    }

    private boolean hasStudents() {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                return false;
            }
            String sql = "SELECT 1 FROM students LIMIT 1";
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            boolean exists = rs.next();
            rs.close();
            stmt.close();
            return exists;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads an FXML page and shows it as the only content of the centre. Controllers implementing
     * HasMainController, and SignupPageController, get this dashboard before the page is attached.
     * A missing resource or a load error is printed, and the previous page stays in place.
     */
    private void loadCenter(String fxmlPath) {
        try {
            // getResource gives null for a missing path; throwing here sends that case to the
            // catch below, where it is printed like any other load failure.
            URL url = getClass().getResource(fxmlPath);
            if (url == null) {
                throw new RuntimeException("FXML NOT FOUND: " + fxmlPath);
            }
            FXMLLoader loader = new FXMLLoader(url);
            // load builds the node tree and creates the controller named in the FXML, so
            // getController is only meaningful after this line.
            Parent content = loader.load();

            Object controller = loader.getController();
            if (controller instanceof HasMainController) {
                ((HasMainController) controller).setMainController(this);
            }
            if (controller instanceof SignupPageController) {
                ((SignupPageController) controller).setMainDashboardController(this);
            }

            if (contentHolder != null) {
                // setAll replaces whatever page was there, so exactly one page is shown at a time.
                contentHolder.getChildren().setAll(content);
            } else {
                mainBorderPane.setCenter(content);
            }
            // Any floating message still on screen fades out when the page changes.
            hideTopMessageBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the schools row with the highest school_id and writes its name and type into the
     * header; it is public so other code can refresh the header after the schools table changes.
     */
    public void refreshDashboardHeader() {
        String schoolName = "";
        String schoolType = "";
        int schoolId = 0;

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                // A null connection returns before the labels are touched, so they keep whatever
                // text they had.
                return;
            }

            String sql = "SELECT school_id, school_name, school_type FROM schools ORDER BY school_id DESC LIMIT 1";
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                    ResultSet rs = pstmt.executeQuery()) {
                // With no row, or after a query error, both values stay empty, so the name label
                // gets its placeholder and the stage label becomes blank.
                if (rs.next()) {
                    schoolId = rs.getInt("school_id");
                    schoolName = rs.getString("school_name");
                    schoolType = rs.getString("school_type");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dashboardSchoolNameLabel != null) {
            // Null or blank names fall back to a fixed placeholder; other names are shown trimmed.
            dashboardSchoolNameLabel.setText(schoolName == null || schoolName.trim().isEmpty() ? "اسم المدرسة" : schoolName.trim());
        }
        if (dashboardStageLabel != null) {
            dashboardStageLabel.setText(schoolType == null ? "" : schoolType.trim());
        }
    }

    /**
     * Starts the popup hidden, installs the click-outside handler on rootPane and sets the badge
     * from the current unread count.
     */
    private void setupNotificationsPanel() {
        if (notificationsPopup != null) {
            notificationsPopup.setVisible(false);
            notificationsPopup.setManaged(false);
        }
        if (rootPane != null) {
            // An event filter runs in the capture phase, before the clicked child sees the press,
            // so a press anywhere outside the popup and bell closes the popup even if that child
            // consumes the event.
            rootPane.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (notificationsPopup == null || !notificationsPopup.isVisible()) {
                    return;
                }
                Node target = event.getPickResult() == null ? null : event.getPickResult().getIntersectedNode();
                // Presses on the bell count as inside, leaving the bell's own toggle to close the
                // popup; otherwise this filter would hide it and the toggle would immediately
                // reopen it.
                if (isNotificationClickInside(target)) {
                    return;
                }
                notificationsPopup.setVisible(false);
                notificationsPopup.setManaged(false);
            });
        }
        refreshNotificationBadge();
    }

    /**
     * Flips the popup's visibility and rebuilds the card list only on opening, so the cards are
     * current each time the popup appears.
     */
    @FXML
    private void toggleNotificationsPanel(ActionEvent event) {
        if (notificationsPopup == null) {
            return;
        }
        boolean show = !notificationsPopup.isVisible();
        notificationsPopup.setVisible(show);
        notificationsPopup.setManaged(show);
        if (show) {
            refreshNotificationsPanel();
            // toFront raises the popup above its sibling nodes so the page content does not cover
            // it.
            notificationsPopup.toFront();
        }
    }

    @FXML
    private void closeNotificationsPanel(ActionEvent event) {
        if (notificationsPopup == null) {
            return;
        }
        notificationsPopup.setVisible(false);
        notificationsPopup.setManaged(false);
    }

    /**
     * Walks from the pressed node up through its parents and answers true as soon as it reaches
     * the popup or the bell button. A null target, when there is no pick result, counts as
     * outside.
     */
    private boolean isNotificationClickInside(Node target) {
        Node current = target;
        while (current != null) {
            if (current == notificationsPopup || current == notificationBellButton) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Asks through the blocking confirm dialog first; only a confirmation deletes every
     * notification, after which the badge and list are rebuilt.
     */
    @FXML
    private void clearAllNotifications(ActionEvent event) {
        boolean confirmed = showConfirmMessage(
                "رسالة تأكيد:",
                "هل تريد مسح جميع الإشعارات؟"
        );
        if (!confirmed) {
            return;
        }
        NotificationService.deleteAllNotifications();
        refreshNotificationsPanel();
    }

    /**
     * Re-reads the unread count from NotificationService on every call instead of keeping a local
     * counter.
     */
    public void refreshNotificationBadge() {
        int unreadCount = NotificationService.getUnreadCount();
        updateNotificationBadge(unreadCount);
    }

    /**
     * For callers that change data behind the popup: the badge is always updated, but cards are
     * rebuilt only while the popup is visible, because toggleNotificationsPanel rebuilds them on
     * the next opening anyway.
     */
    public void refreshNotificationsAfterDataChange() {
        refreshNotificationBadge();

        if (notificationsPopup != null && notificationsPopup.isVisible()) {
            refreshNotificationsList();
        }
    }

    /**
     * Full refresh of badge and list, used after deleting a notification or marking one read.
     */
    public void refreshNotificationsPanel() {
        refreshNotificationBadge();
        refreshNotificationsList();
    }

    /**
     * Rebuilds the card list from the newest 40 notifications. The old cards are cleared first so
     * nothing is duplicated; an empty result shows the empty label and builds no cards.
     */
    private void refreshNotificationsList() {
        if (notificationsList == null) {
            return;
        }
        List<NotificationService.NotificationItem> items = NotificationService.loadLatestNotifications(40);
        notificationsList.getChildren().clear();

        if (items.isEmpty()) {
            if (notificationsEmptyLabel != null) {
                notificationsEmptyLabel.setVisible(true);
                notificationsEmptyLabel.setManaged(true);
            }
            return;
        }

        if (notificationsEmptyLabel != null) {
            notificationsEmptyLabel.setVisible(false);
            notificationsEmptyLabel.setManaged(false);
        }

        for (NotificationService.NotificationItem item : items) {
            notificationsList.getChildren().add(buildNotificationCard(item));
        }
    }

    /**
     * Shows the unread count on the bell, or hides the badge when the count is zero or negative.
     * Counts of one digit get an 18 by 18 badge; longer text gets the wide class and a 24-wide
     * badge that may grow to 30. For example 7 shows as 7, 12 shows as 12 in the wide badge, and
     * 150 shows as +99.
     */
    private void updateNotificationBadge(int unreadCount) {
        if (notificationBadgeLabel == null) {
            return;
        }
        // The wide class is removed first so a badge going from 12 to 3 does not keep the wide
        // look.
        notificationBadgeLabel.getStyleClass().remove("notification-badge-multi");
        if (unreadCount <= 0) {
            notificationBadgeLabel.setText("");
            notificationBadgeLabel.setVisible(false);
            notificationBadgeLabel.setManaged(false);
            return;
        }
        String badgeText = unreadCount > 99 ? "+99" : String.valueOf(unreadCount);
        notificationBadgeLabel.setText(badgeText);
        if (badgeText.length() > 1) {
            notificationBadgeLabel.getStyleClass().add("notification-badge-multi");
            notificationBadgeLabel.setMinSize(24, 18);
            notificationBadgeLabel.setPrefSize(24, 18);
            notificationBadgeLabel.setMaxSize(30, 18);
        } else {
            notificationBadgeLabel.setMinSize(18, 18);
            notificationBadgeLabel.setPrefSize(18, 18);
            notificationBadgeLabel.setMaxSize(18, 18);
        }
        notificationBadgeLabel.setAlignment(Pos.CENTER);
        notificationBadgeLabel.setTextAlignment(TextAlignment.CENTER);
        notificationBadgeLabel.setContentDisplay(ContentDisplay.TEXT_ONLY);
        notificationBadgeLabel.setPadding(Insets.EMPTY);
        notificationBadgeLabel.setVisible(true);
        notificationBadgeLabel.setManaged(true);
        // Raised above the bell so the badge is drawn on top of it inside their shared parent.
        notificationBadgeLabel.toFront();
    }

    /**
     * Builds one right-to-left card with a title row (type icon, title, delete button), the
     * message, and a footer with the Hijri date and an open-student button. The read flag chooses
     * the card's style class, and a click on the card marks it read.
     */
    private Node buildNotificationCard(NotificationService.NotificationItem item) {
        VBox card = new VBox(7);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("notification-card");
        card.getStyleClass().add(item.isRead() ? "notification-card-read" : "notification-card-unread");

        HBox titleRow = new HBox(8);
        titleRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        titleRow.setAlignment(Pos.CENTER_RIGHT);

        Label iconLabel = new Label(resolveNotificationIcon(item.getNotificationType()));
        iconLabel.getStyleClass().add("notification-type-icon");
        iconLabel.getStyleClass().add(resolveNotificationStyleClass(item.getNotificationType()));

        Label titleLabel = new Label(safeNotificationText(item.getTitle()));
        titleLabel.getStyleClass().add("notification-card-title");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setWrapText(true);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        Button deleteButton = new Button("×");
        deleteButton.getStyleClass().add("notification-delete-button");
        // Deletes this notification by its id and then rebuilds the whole panel, so the card goes
        // away with the list refresh instead of being removed on its own.
        deleteButton.setOnAction(event -> {
            NotificationService.deleteNotification(item.getNotificationId());
            refreshNotificationsPanel();
        });

        titleRow.getChildren().addAll(iconLabel, titleLabel, deleteButton);

        String messageText = safeNotificationText(item.getMessage());
        String studentName = safeNotificationText(item.getStudentName());
        // The student name is appended only when it is not already part of the message text; an
        // empty name adds nothing.
        if (!studentName.isEmpty() && !messageText.contains(studentName)) {
            messageText = messageText + " - الطالب/ة: " + studentName;
        }

        Label messageLabel = new Label(messageText);
        messageLabel.getStyleClass().add("notification-card-message");
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(Double.MAX_VALUE);

        HBox footer = new HBox(8);
        footer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        footer.setAlignment(Pos.CENTER_RIGHT);

        Label dateLabel = new Label(formatNotificationDate(item.getDisplayDate()));
        dateLabel.getStyleClass().add("notification-card-date");
        HBox.setHgrow(dateLabel, Priority.ALWAYS);

        Button openStudentButton = new Button("فتح ملف الطالب");
        openStudentButton.getStyleClass().add("notification-open-student-button");
        openStudentButton.setOnAction(event -> openStudentFileFromNotification(item));

        footer.getChildren().addAll(dateLabel, openStudentButton);

        card.getChildren().addAll(titleRow, messageLabel, footer);
        card.setOnMouseClicked(event -> markNotificationAsPressed(item));
        return card;
    }

    /**
     * Already-read items are skipped, so repeated clicks cause no database write and no rebuild.
     */
    private void markNotificationAsPressed(NotificationService.NotificationItem item) {
        if (item == null || item.isRead()) {
            return;
        }
        NotificationService.markAsRead(item.getNotificationId());
        refreshNotificationsPanel();
    }

    /**
     * Marks the notification as read only after the dialog closes, because the dialog blocks. A
     * failed load leaves it unread.
     */
    private void openStudentFileFromNotification(NotificationService.NotificationItem item) {
        // Ids of zero or below mean no student is linked, so a warning is shown and the
        // notification stays unread.
        if (item == null || item.getStudentDetailId() <= 0) {
            showWarningMessage("رسالة تنبيه:", "لا يوجد رقم طالب مرتبط بهذا الإشعار.");
            return;
        }
        if (openStudentFile(item.getStudentDetailId(), "تعذر فتح ملف الطالب من الإشعار.")) {
            NotificationService.markAsRead(item.getNotificationId());
            refreshNotificationsPanel();
        }
    }

    /**
     * Shows one student's file in the one-button dialog and returns once it is closed; false when
     * it could not be shown. The controller's connection is closed in every path once the
     * controller has been resolved.
     */
    boolean openStudentFile(int studentDetailId, String failureMessage) {
        // Declared outside the try so the finally block can close the controller's connection
        // after any return or exception.
        StudentFilePageController studentFileController = null;
        try {
            URL url = getClass().getResource("/views/StudentFilePage.fxml");
            if (url == null) {
                throw new RuntimeException("FXML NOT FOUND: /views/StudentFilePage.fxml");
            }
            FXMLLoader loader = new FXMLLoader(url);
            Parent content = loader.load();
            Object controller = loader.getController();
            if (controller instanceof HasMainController) {
                ((HasMainController) controller).setMainController(this);
            }
            // A controller of the wrong type gets a warning and false, with no dialog; the finally
            // block has nothing to close because the variable is still null.
            if (!(controller instanceof StudentFilePageController)) {
                showWarningMessage("رسالة خطأ:", "تعذر الوصول إلى ملف الطالب.");
                return false;
            }

            studentFileController = (StudentFilePageController) controller;
            boolean loaded = studentFileController.loadStudentFileByDetailId(studentDetailId);
            // On a false load no dialog is shown and no warning is added here; the finally block
            // still closes the connection.
            if (!loaded) {
                return false;
            }

            // The dialog builds its own Scene that only receives assist.css, so the main window's
            // stylesheets are copied onto the page before it is shown.
            applyStudentFileStylesheets(content);
            // Blocks until the single close button, Enter or Escape closes the dialog; the
            // returned index is not needed here.
            showCustomDialogRegistrationPage(content, 980, 570, "إغلاق");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            showWarningMessage("رسالة خطأ:", failureMessage);
            return false;
        } finally {
            if (studentFileController != null) {
                studentFileController.closeConnection();
            }
        }
    }

    /**
     * Copies the main window's scene stylesheets onto content, replacing any it had, then appends
     * two app stylesheets when they are not already present. It prefers rootPane's scene and falls
     * back to mainBorderPane's. Any exception is swallowed, leaving content with whatever sheets
     * were set before it.
     */
    public void applyStudentFileStylesheets(Parent content) {
        if (content == null) {
            return;
        }
        try {
            Scene currentScene = null;

            if (rootPane != null && rootPane.getScene() != null) {
                currentScene = rootPane.getScene();
            } else if (mainBorderPane != null && mainBorderPane.getScene() != null) {
                currentScene = mainBorderPane.getScene();
            }

            if (currentScene != null
                    && currentScene.getStylesheets() != null
                    && !currentScene.getStylesheets().isEmpty()) {
                // setAll replaces the content's own sheet list, so only the window's sheets and
                // the two added below remain.
                content.getStylesheets().setAll(currentScene.getStylesheets());
            }

            URL sulookCss = getClass().getResource("/css/alwakeel.css");
            if (sulookCss != null) {
                String css = sulookCss.toExternalForm();
                // The contains check keeps a sheet that the window already uses from being added a
                // second time.
                if (!content.getStylesheets().contains(css)) {
                    content.getStylesheets().add(css);
                }
            }

            URL assistCss = getClass().getResource("/css/assist.css");
            if (assistCss != null) {
                String css = assistCss.toExternalForm();
                if (!content.getStylesheets().contains(css)) {
                    content.getStylesheets().add(css);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null becomes an empty string and anything else is trimmed, so callers can test isEmpty
     * without a null check.
     */
    private String safeNotificationText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Treats the first ten characters as an ISO yyyy-MM-dd date and formats it in the Hijri
     * calendar as year/month/day with an Arabic locale. Timestamps with a time part are cut down
     * to their date first. Input that does not parse, or that cannot be converted, is returned as
     * given after trimming, and blank input gives an empty string.
     */
    private String formatNotificationDate(String createdAt) {
        String value = safeNotificationText(createdAt);
        if (value.isEmpty()) {
            return "";
        }
        try {
            String dateOnly = value.length() >= 10 ? value.substring(0, 10) : value;
            LocalDate gregorianDate = LocalDate.parse(dateOnly);
            HijrahDate hijriDate = HijrahDate.from(gregorianDate);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/M/d", new Locale("ar", "SA"));
            // U+200F is the Unicode right-to-left mark; it makes the slash-separated date lay out
            // as right-to-left text.
            return "\u200F" + formatter.format(hijriDate);
        } catch (DateTimeParseException ex) {
            return value;
        } catch (Exception ex) {
            return value;
        }
    }

    /**
     * Chooses the icon from substrings of the notification type, testing them in this order and
     * returning on the first match; anything that matches none gets a plain bullet.
     */
    private String resolveNotificationIcon(String type) {
        String value = safeNotificationText(type);
        if (value.contains("بدون عذر")) {
            return "!";
        }
        if (value.contains("بعذر")) {
            return "✓";
        }
        // Either of the two strings counts as a match here.
        if (value.contains("تأخر") || value.contains("تاخر")) {
            return "⏱";
        }
        if (value.contains("خروج")) {
            return "↩";
        }
        if (value.contains("مخالفة")) {
            return "⚠";
        }
        return "•";
    }

    /**
     * Uses the same substring tests in the same order as resolveNotificationIcon, so each icon
     * stays paired with its colour class; change the two methods together.
     */
    private String resolveNotificationStyleClass(String type) {
        String value = safeNotificationText(type);
        if (value.contains("بدون عذر")) {
            return "notification-type-danger";
        }
        if (value.contains("بعذر")) {
            return "notification-type-info";
        }
        if (value.contains("تأخر") || value.contains("تاخر")) {
            return "notification-type-warning";
        }
        if (value.contains("خروج")) {
            return "notification-type-purple";
        }
        if (value.contains("مخالفة")) {
            return "notification-type-danger";
        }
        return "notification-type-neutral";
    }

    /**
     * Dims the menu to 60% opacity while disabled. sideMenu is used without a null check, so it
     * must be injected before this is called.
     */
    public void disableSideMenu(boolean disable) {
        sideMenu.setDisable(disable);
        sideMenu.setOpacity(disable ? 0.6 : 1.0);
    }

    /**
     * Gives the same result as an allowed startup check: the menu is enabled, local services start
     * and the start page is loaded.
     */
    public void openStartPageAfterSignup() {
        disableSideMenu(false);
        Main.startLocalServices();
        loadCenter("/views/StartPage.fxml");
    }

    /**
     * Shows the overlay and disables both the menu and the page, so no input reaches the page
     * while work runs.
     */
    public void showLoader() {
        if (loaderPane != null) {
            loaderPane.setManaged(true);
            loaderPane.setVisible(true);
            loaderPane.toFront();
        }
        disableSideMenu(true);
        if (contentHolder != null) {
            contentHolder.setDisable(true);
        }
    }

    /**
     * Hides the overlay and re-enables the menu and the page unconditionally, whatever state they
     * were in before showLoader.
     */
    public void hideLoader() {
        if (loaderPane != null) {
            loaderPane.setVisible(false);
            loaderPane.setManaged(false);
        }
        disableSideMenu(false);
        if (contentHolder != null) {
            contentHolder.setDisable(false);
        }
    }

    /**
     * Runs action on a new daemon thread with the loader shown while it runs. The action runs off
     * the JavaFX thread, so it must not change scene nodes directly. A failure only prints the
     * exception and hides the loader; the user gets no message.
     */
    public void runWithLoader(Runnable action) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                action.run();
                return null;
            }
        };

        // Task handlers already fire on the JavaFX thread, so runLater here only puts the loader
        // change on a later pulse.
        task.setOnRunning(event -> Platform.runLater(() -> showLoader()));
        task.setOnSucceeded(event -> Platform.runLater(() -> hideLoader()));
        task.setOnFailed(event -> {
            Platform.runLater(() -> hideLoader());
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
        });

        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive when the application exits while the action
        // is still running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs checkAccessOnOpen on a background thread, because it does database and network work,
     * and acts on its result in handlers that run on the JavaFX thread. Allow enables the menu and
     * starts local services; signup loads the signup page with the menu still locked; anything
     * else shows a message and exits after five seconds.
     */
    private void runStartupAccessCheck() {
        Task<StartupCheckResult> accessTask = new Task<StartupCheckResult>() {
            @Override
            protected StartupCheckResult call() {
                return checkAccessOnOpen();
            }
        };

        accessTask.setOnSucceeded(event -> {
            StartupCheckResult result = accessTask.getValue();

            if (result == null) {
                showAlertAndExitAfterDelay(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "فشل التحقق من الحساب، سيتم إغلاق البرنامج."
                );
                return;
            }

            // Local services start only after the check allows opening; on the signup path they
            // start later, in openStartPageAfterSignup.
            if (result.allowOpen) {
                setActiveMenuButton(startMenuButton);
                disableSideMenu(false);
                Main.startLocalServices();
                return;
            }

            if (result.openSignupPage) {
                disableSideMenu(true);
                // Replaces the start page loaded in initialize; the menu stays disabled until the
                // signup flow finishes.
                loadCenter("/views/SignupPage.fxml");
                return;
            }

            showAlertAndExitAfterDelay(result.alertType, result.alertTitle, result.alertMessage);
        });

        // Reached only when the task throws something that checkAccessOnOpen's own catches do not
        // handle; the program still shows an error and exits.
        accessTask.setOnFailed(event -> {
            if (accessTask.getException() != null) {
                accessTask.getException().printStackTrace();
            }
            showAlertAndExitAfterDelay(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه:",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        });

        Thread thread = new Thread(accessTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Works in two phases: it reads the newest local signup phone, then asks the licence API about
     * that phone and this device. Each failure becomes a deny result carrying a message instead of
     * an exception, and a missing local signup row sends the user to the signup page. Both
     * database and API work happen on the caller's background thread.
     */
    private StartupCheckResult checkAccessOnOpen() {
        String schoolPhone;

        try (Connection localConn = SqliteConnection.connect()) {
            if (localConn == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج."
                );
            }

            String localSql = "SELECT schoolPhone FROM signup ORDER BY id DESC LIMIT 1";
            PreparedStatement localStmt = localConn.prepareStatement(localSql);
            ResultSet localRs = localStmt.executeQuery();

            if (!localRs.next()) {
                localRs.close();
                localStmt.close();
                return StartupCheckResult.openSignup();
            }

            schoolPhone = localRs.getString("schoolPhone");
            localRs.close();
            localStmt.close();

            // After trimming, the phone must be exactly ten digits starting with 05; nine digits,
            // a leading plus sign or any other character fails and denies startup.
            if (schoolPhone == null || schoolPhone.trim().isEmpty() || !schoolPhone.trim().matches("^[0][5][0-9]{8}$")) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "لا يوجد حساب محلي للجوال، سيتم إغلاق البرنامج."
                );
            }

            // The trimmed value is what the API and the local update below receive.
            schoolPhone = schoolPhone.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه:",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }

        try {
            String currentDeviceID = getDeviceID();

            // The API call runs on the background thread, so a slow response only delays unlocking
            // the menu, not the window itself.
            LicenseApiClient.LicenseApiResponse apiResponse
                    = LicenseApiClient.check(schoolPhone, PROGRAM_CODE, currentDeviceID, APP_VERSION);

            if (apiResponse == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
                );
            }

            // The server can send the user back to signup even when a local signup row exists.
            if (apiResponse.openSignupPage) {
                return StartupCheckResult.openSignup();
            }

            // The local row is refreshed only when the server sent a non-blank status, and before
            // the allow or deny decision, so a denied account still has its status and device ID
            // saved locally.
            if (apiResponse.status != null && !apiResponse.status.trim().isEmpty()) {
                updateLocalSignupState(
                        schoolPhone,
                        apiResponse.schoolName,
                        apiResponse.schoolCity,
                        currentDeviceID,
                        apiResponse.status,
                        apiResponse.isSignup
                );
            }

            if (apiResponse.allowOpen) {
                return StartupCheckResult.allow();
            }

            // An expired status, in any letter case, gives WARNING and other denials give ERROR;
            // showAlertAndExitAfterDelay treats both the same way and shows the warning-coloured
            // message.
            Alert.AlertType alertType
                    = "expired".equalsIgnoreCase(apiResponse.status) ? Alert.AlertType.WARNING : Alert.AlertType.ERROR;

            // Blank server titles and messages fall back to fixed texts, so the user never sees an
            // empty message before the exit.
            String title = (apiResponse.messageTitle == null || apiResponse.messageTitle.trim().isEmpty())
                    ? "رسالة تنبيه:"
                    : apiResponse.messageTitle;

            String message = (apiResponse.message == null || apiResponse.message.trim().isEmpty())
                    ? "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
                    : apiResponse.message;

            return StartupCheckResult.deny(alertType, title, message);

        } catch (Exception e) {
            e.printStackTrace();
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه:",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }
    }

    private boolean validateProgramDevice(Connection serverConn, int signupId, String currentDeviceID, boolean incrementSignupCount) {
        try {
            String checkSql = "SELECT id, deviceID FROM signup_program_devices WHERE signup_id = ? AND program_code = ?";
            PreparedStatement checkStmt = serverConn.prepareStatement(checkSql);
            checkStmt.setInt(1, signupId);
            checkStmt.setString(2, PROGRAM_CODE);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                int id = rs.getInt("id");
                String savedDeviceID = rs.getString("deviceID");

                rs.close();
                checkStmt.close();

                if (savedDeviceID == null || savedDeviceID.trim().isEmpty()) {
                    return false;
                }

                if (!currentDeviceID.equals(savedDeviceID)) {
                    return false;
                }

                String updateSql = "UPDATE signup_program_devices SET last_seen_at = CURRENT_TIMESTAMP"
                        + (incrementSignupCount ? ", signupCount = signupCount + 1" : "")
                        + " WHERE id = ?";
                PreparedStatement updateStmt = serverConn.prepareStatement(updateSql);
                updateStmt.setInt(1, id);
                updateStmt.executeUpdate();
                updateStmt.close();

                return true;
            }

            rs.close();
            checkStmt.close();
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates every local signup row with this phone, or inserts one when none exists. On update,
     * COALESCE keeps the stored name and city when the server sent null, while device ID, status
     * and is_signup are always overwritten. On insert, a null name or city is stored as an empty
     * string. Errors are printed and otherwise ignored.
     */
    private void updateLocalSignupState(String schoolPhone, String schoolName, String schoolCity, String deviceID, String status, int isSignup) {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?";
            PreparedStatement checkStmt = conn.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                String updateSql = "UPDATE signup SET schoolName = COALESCE(?, schoolName), schoolCity = COALESCE(?, schoolCity), deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?";
                PreparedStatement pstmt = conn.prepareStatement(updateSql);
                pstmt.setString(1, schoolName);
                pstmt.setString(2, schoolCity);
                pstmt.setString(3, deviceID);
                pstmt.setString(4, status);
                pstmt.setInt(5, isSignup);
                pstmt.setString(6, schoolPhone);
                pstmt.executeUpdate();
                pstmt.close();
            } else {
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?)";
                PreparedStatement pstmt = conn.prepareStatement(insertSql);
                pstmt.setString(1, schoolName == null ? "" : schoolName);
                pstmt.setString(2, schoolPhone);
                pstmt.setString(3, schoolCity == null ? "" : schoolCity);
                pstmt.setString(4, deviceID);
                pstmt.setString(5, status);
                pstmt.setInt(6, isSignup);
                pstmt.executeUpdate();
                pstmt.close();
            }

            rs.close();
            checkStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the device ID from the hardware address of the first interface that is not loopback,
     * not virtual and is up, written as two uppercase hex digits per byte with no separators. A
     * six-byte address therefore gives 12 characters, and a byte of -1 prints as FF because
     * Formatter shows negative bytes as unsigned. When several interfaces qualify, enumeration
     * order decides which one is used. With no usable address, or on any exception, the stored
     * file-based ID is used instead.
     */
    private String getDeviceID() {
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();

                if (network == null) {
                    continue;
                }

                if (network.isLoopback()) {
                    continue;
                }

                if (network.isVirtual()) {
                    continue;
                }

                if (!network.isUp()) {
                    continue;
                }

                byte[] mac = network.getHardwareAddress();

                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();

                    for (byte b : mac) {
                        sb.append(String.format("%02X", b));
                    }

                    return sb.toString();
                }
            }

            return getStoredDeviceID();

        } catch (Exception e) {
            return getStoredDeviceID();
        }
    }

    /**
     * Keeps a persistent ID in a device.id file inside a folder under the APPDATA environment
     * path, creating the folder when needed. A present, non-blank file is returned trimmed;
     * otherwise a new ID is written and returned, so later runs reuse it.
     */
    private String getStoredDeviceID() {
        try {
            String appDataPath = System.getenv("APPDATA");
            String dbFolderPath = appDataPath + File.separator + "ExamSheets";

            File dbFolder = new File(dbFolderPath);
            if (!dbFolder.exists()) {
                dbFolder.mkdirs();
            }

            File deviceFile = new File(dbFolderPath + File.separator + "device.id");

            if (deviceFile.exists()) {
                String saved = new String(Files.readAllBytes(deviceFile.toPath())).trim();

                if (!saved.isEmpty()) {
                    return saved;
                }
            }

            // LOCAL_ followed by a random UUID with its dashes removed and uppercased, which is 32
            // hex characters.
            String newId = "LOCAL_" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
            Files.write(deviceFile.toPath(), newId.getBytes());

            return newId;

        } catch (Exception e) {
            // On any file error the ID is derived from the hash of user name, OS name and home
            // directory; it is not saved, but the same inputs give the same value on each run.
            return "LOCAL_" + Math.abs((System.getProperty("user.name") + System.getProperty("os.name") + System.getProperty("user.home")).hashCode());
        }
    }

    /**
     * Removes the active class from all nine menu buttons and then adds it to the given one, so
     * exactly one button is highlighted; null leaves none highlighted.
     */
    private void setActiveMenuButton(Button activeButton) {
        Button[] buttons = {
            startMenuButton,
            registrationMenuButton,
            absenceStatisticsMenuButton,
            violationStatisticsMenuButton,
            busMenuButton,
            mulakasMenuButton,
            whatsAppMenuButton,
            whatsAppGeneralMenuButton,
            settingMenuButton
        };

        for (Button button : buttons) {
            if (button != null) {
                button.getStyleClass().remove("active-menu-button");
            }
        }

        if (activeButton != null && !activeButton.getStyleClass().contains("active-menu-button")) {
            activeButton.getStyleClass().add("active-menu-button");
        }
    }

    /**
     * Returns the main window, or null before rootPane is in a scene or when its window is not a
     * Stage; callers treat null as having no owner window.
     */
    private Stage resolveWindowStage() {
        try {
            if (rootPane == null || rootPane.getScene() == null || !(rootPane.getScene().getWindow() instanceof Stage)) {
                return null;
            }
            return (Stage) rootPane.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }

    private void updateServerLastSeen(Connection serverConn, String schoolPhone) {
        try {
            if (serverConn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            String sql = "UPDATE signup SET last_seen_at = CURRENT_TIMESTAMP WHERE schoolPhone = ?";
            PreparedStatement stmt = serverConn.prepareStatement(sql);
            stmt.setString(1, schoolPhone);
            stmt.executeUpdate();
            stmt.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives a dialog or toast window the main window's icons; only when the main window has none
     * is the logo resource loaded. The list is cleared first so repeated calls do not stack icons.
     */
    private void applyAppIcon(Stage stage) {
        try {
            if (stage == null) {
                return;
            }

            stage.getIcons().clear();
            Stage ownerStage = resolveWindowStage();

            if (ownerStage != null && !ownerStage.getIcons().isEmpty()) {
                stage.getIcons().addAll(ownerStage.getIcons());
                return;
            }

            tryLoadAlertIcon(stage, "/images/logo.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * try-with-resources closes the stream after Image has read it; an Image built from a stream
     * loads it at once, so closing it here is fine. A missing resource or a bad image returns
     * false without adding an icon.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                return false;
            }
            stage.getIcons().add(new Image(is));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shows the message as a floating toast and calls Platform.exit five seconds later no matter
     * what the user does. It must run on the JavaFX thread, as it does from the access-check
     * handlers, because it starts a PauseTransition.
     */
    private void showAlertAndExitAfterDelay(Alert.AlertType type, String title, String message) {
        if (type == Alert.AlertType.ERROR || type == Alert.AlertType.WARNING) {
            showWarningMessage(title, message);
        } else {
            showInfoMessage(title, message);
        }

        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(event -> Platform.exit());
        delay.play();
    }

    public static MainDashboardController getActiveInstance() {
        return activeInstance;
    }

    public void showInfoMessage(String title, String message) {
        // showTopMessageBar picks the info styles only when the background is exactly this value;
        // any other value gets the warning styles.
        showTopMessageBar(title, message, "#5CCB89", "#F8FFFA");
    }

    public void showWarningMessage(String title, String message) {
        showTopMessageBar(title, message, "#EA7A6A", "#FFF7F7");
    }

    /**
     * On the JavaFX thread the dialog is shown directly, because showAndWait keeps events running
     * while it waits. From another thread the dialog is posted to the JavaFX thread and the caller
     * blocks until it closes; interruption or failure returns false, as do Cancel and Escape. A
     * caller that the JavaFX thread is itself waiting on would never get an answer.
     */
    public boolean showConfirmMessage(String title, String message) {
        if (Platform.isFxApplicationThread()) {
            return showConfirmDialog(title, message);
        }

        FutureTask<Boolean> future = new FutureTask<>(() -> showConfirmDialog(title, message));
        Platform.runLater(future);

        try {
            return future.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows a toast over the main window. Any earlier toast's timer and fades are stopped first,
     * so the new text replaces the old instead of being hidden by an old pending timer. The
     * fade-in of 220 ms and the 2-second timer start together, so the card is fully opaque for
     * about 1.78 seconds and then fades out over 180 ms.
     */
    private void showTopMessageBar(String title, String message, String backgroundColor, String textColor) {
        Runnable action = () -> {
            ensureFloatingMessageStage();

            // Before an owner window exists the stage cannot be built, and the message is dropped
            // without any error.
            if (topMessageStage == null || floatingMessageCard == null || floatingMessageTitleLabel == null || floatingMessageTextLabel == null) {
                return;
            }

            if (topMessageDelay != null) {
                topMessageDelay.stop();
            }
            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
            }
            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
            }

            floatingMessageTitleLabel.setText(title == null ? "" : title.trim());
            floatingMessageTextLabel.setText(message == null ? "" : message.trim());

            setOnlyCssClass(
                    floatingMessageTitleLabel,
                    new String[]{"main-dashboard-floating-message-title-info", "main-dashboard-floating-message-title-warning"},
                    "#5CCB89".equals(backgroundColor) ? "main-dashboard-floating-message-title-info" : "main-dashboard-floating-message-title-warning"
            );

            setOnlyCssClass(
                    floatingMessageTextLabel,
                    new String[]{"main-dashboard-floating-message-text-info", "main-dashboard-floating-message-text-warning"},
                    "#5CCB89".equals(backgroundColor) ? "main-dashboard-floating-message-text-info" : "main-dashboard-floating-message-text-warning"
            );

            setOnlyCssClass(
                    floatingMessageCard,
                    new String[]{"main-dashboard-floating-message-card-info", "main-dashboard-floating-message-card-warning"},
                    "#5CCB89".equals(backgroundColor) ? "main-dashboard-floating-message-card-info" : "main-dashboard-floating-message-card-warning"
            );

            // Positioned once before showing so it does not flash at a default spot, and again
            // after showing, once the window has its final size.
            positionFloatingMessageStage();
            // Starting at zero opacity lets the fade-in below start from nothing even when the
            // stage is already showing an older message.
            floatingMessageCard.setOpacity(0.0);
            topMessageStage.sizeToScene();

            if (!topMessageStage.isShowing()) {
                topMessageStage.show();
            } else {
                topMessageStage.toFront();
            }

            // Set again on every message, because focus changes in the owner window can drop the
            // toast behind it.
            topMessageStage.setAlwaysOnTop(true);
            positionFloatingMessageStage();

            topMessageFadeIn = new FadeTransition(Duration.millis(220), floatingMessageCard);
            topMessageFadeIn.setFromValue(0.0);
            topMessageFadeIn.setToValue(1.0);
            topMessageFadeIn.playFromStart();

            topMessageDelay = new PauseTransition(Duration.seconds(2));
            topMessageDelay.setOnFinished(event -> hideTopMessageBar());
            topMessageDelay.playFromStart();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Fades the toast out from its current opacity, so hiding during a fade-in does not jump to
     * full first. The stage is hidden and the text cleared when the fade ends. When the stage is
     * not showing, only the text is cleared.
     */
    public void hideTopMessageBar() {
        Runnable action = () -> {
            if (topMessageDelay != null) {
                // The timer is stopped even before the stage exists, so a pending timer cannot
                // start a second hide later.
                topMessageDelay.stop();
            }

            if (topMessageStage == null || floatingMessageCard == null) {
                return;
            }

            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
            }
            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
            }

            if (!topMessageStage.isShowing()) {
                clearFloatingMessageText();
                return;
            }

            topMessageFadeOut = new FadeTransition(Duration.millis(180), floatingMessageCard);
            topMessageFadeOut.setFromValue(floatingMessageCard.getOpacity());
            topMessageFadeOut.setToValue(0.0);
            topMessageFadeOut.setOnFinished(event -> {
                if (topMessageStage != null) {
                    topMessageStage.hide();
                }
                clearFloatingMessageText();
            });
            topMessageFadeOut.playFromStart();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Immediate version of hideTopMessageBar: it stops and drops all three animations, hides the
     * stage without any fade and clears the text.
     */
    public void hideTopMessageBarNow() {
        Runnable action = () -> {
            if (topMessageDelay != null) {
                topMessageDelay.stop();
                topMessageDelay = null;
            }
            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
                topMessageFadeIn = null;
            }
            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
                topMessageFadeOut = null;
            }

            if (floatingMessageCard != null) {
                floatingMessageCard.setOpacity(0.0);
            }
            if (topMessageStage != null && topMessageStage.isShowing()) {
                topMessageStage.hide();
            }
            clearFloatingMessageText();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Builds the toast window once: a fixed 650 by 82 card in a transparent, undecorated,
     * always-on-top window owned by the main window. Without an owner window nothing is built, and
     * the next message tries again.
     */
    private void ensureFloatingMessageStage() {
        if (topMessageStage != null) {
            return;
        }

        Stage ownerStage = resolveWindowStage();
        if (ownerStage == null) {
            return;
        }

        floatingMessageTitleLabel = new Label();
        floatingMessageTitleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageTitleLabel.setAlignment(Pos.CENTER_LEFT);
        floatingMessageTitleLabel.setMaxWidth(Double.MAX_VALUE);
        floatingMessageTitleLabel.setWrapText(true);

        floatingMessageTextLabel = new Label();
        floatingMessageTextLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageTextLabel.setAlignment(Pos.CENTER_LEFT);
        floatingMessageTextLabel.setMaxWidth(Double.MAX_VALUE);
        floatingMessageTextLabel.setWrapText(true);

        floatingMessageCard = new VBox(4, floatingMessageTitleLabel, floatingMessageTextLabel);
        floatingMessageCard.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageCard.setAlignment(Pos.CENTER_LEFT);
        floatingMessageCard.setPrefWidth(650);
        floatingMessageCard.setMinWidth(650);
        floatingMessageCard.setMaxWidth(650);
        floatingMessageCard.setMinHeight(82);
        floatingMessageCard.setPrefHeight(82);
        floatingMessageCard.setMaxHeight(82);
        floatingMessageCard.setOpacity(0.0);

        StackPane overlay = new StackPane(floatingMessageCard);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overlay.setAlignment(Pos.TOP_CENTER);
        overlay.setPadding(new Insets(0));
        overlay.getStyleClass().add("MainDashboardController-moved-style-001");
        // The style is set both as a class and inline; the inline style wins over stylesheet
        // rules, so the look holds even when assist.css has no rule for the class.
        applyInlineStyle(overlay, "MainDashboardController-moved-style-001");

        Scene scene = new Scene(overlay);
        applyAssistStylesheet(scene);
        // A transparent fill together with the TRANSPARENT window style leaves only the rounded
        // card visible.
        scene.setFill(Color.TRANSPARENT);

        topMessageStage = new Stage(StageStyle.TRANSPARENT);
        topMessageStage.initModality(Modality.NONE);
        topMessageStage.initOwner(ownerStage);
        topMessageStage.setResizable(false);
        topMessageStage.setAlwaysOnTop(true);
        topMessageStage.setScene(scene);
        applyAppIcon(topMessageStage);
        topMessageStage.setOnShown(event -> positionFloatingMessageStage());
        topMessageStage.setOnHidden(event -> {
            if (floatingMessageCard != null) {
                floatingMessageCard.setOpacity(0.0);
            }
        });

        // Listeners are added only after the stage exists, because they reposition it.
        bindFloatingMessageStagePosition(ownerStage);
    }

    /**
     * Adds listeners to the main window once, guarded by floatingMessageStageBound. Moving or
     * resizing the window re-centres the toast, minimising hides it, and restoring repositions it.
     * A focus change re-asserts always-on-top by switching it off and on again. The listeners are
     * never removed.
     */
    private void bindFloatingMessageStagePosition(Stage ownerStage) {
        if (ownerStage == null || floatingMessageStageBound) {
            return;
        }

        floatingMessageStageBound = true;

        ownerStage.xProperty().addListener((observable, oldValue, newValue) -> positionFloatingMessageStage());
        ownerStage.yProperty().addListener((observable, oldValue, newValue) -> positionFloatingMessageStage());
        ownerStage.widthProperty().addListener((observable, oldValue, newValue) -> positionFloatingMessageStage());
        ownerStage.heightProperty().addListener((observable, oldValue, newValue) -> positionFloatingMessageStage());
        ownerStage.iconifiedProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                if (topMessageStage != null) {
                    topMessageStage.hide();
                }
            } else {
                positionFloatingMessageStage();
            }
        });

        ownerStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (topMessageStage != null && topMessageStage.isShowing()) {
                topMessageStage.setAlwaysOnTop(false);
                topMessageStage.setAlwaysOnTop(true);
                positionFloatingMessageStage();
            }
        });
    }

    /**
     * Centres the 650-wide card horizontally over the main window, 50 pixels below its top edge.
     * For a window at x 100 with width 1250, x is 100 + (1250 − 650) / 2 = 400. A window narrower
     * than 650 clamps the offset to 0, so the left edges line up.
     */
    private void positionFloatingMessageStage() {
        if (topMessageStage == null || floatingMessageCard == null) {
            return;
        }

        Stage ownerStage = resolveWindowStage();
        if (ownerStage == null) {
            return;
        }

        double cardWidth = floatingMessageCard.getPrefWidth();
        double x = ownerStage.getX() + Math.max(0, (ownerStage.getWidth() - cardWidth) / 2.0);
        double y = ownerStage.getY() + 50;

        topMessageStage.setX(x);
        topMessageStage.setY(y);
    }

    /**
     * Leaves the labels empty and the card transparent, so the next show never briefly displays
     * the old text.
     */
    private void clearFloatingMessageText() {
        if (floatingMessageTitleLabel != null) {
            floatingMessageTitleLabel.setText("");
        }
        if (floatingMessageTextLabel != null) {
            floatingMessageTextLabel.setText("");
        }
        if (floatingMessageCard != null) {
            floatingMessageCard.setOpacity(0.0);
        }
    }

    /**
     * Must run on the JavaFX thread: it builds a modal, undecorated dialog and blocks in
     * showAndWait until it closes. The confirm button or Enter returns true; Cancel or Escape
     * returns false. The answer is kept in an AtomicBoolean because the button lambdas need an
     * effectively final holder they can change.
     */
    private boolean showConfirmDialog(String title, String message) {
        AtomicBoolean confirmed = new AtomicBoolean(false);
        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        Stage ownerStage = resolveWindowStage();
        if (ownerStage != null) {
            // With an owner the dialog stays above the main window; when the scene is not attached
            // yet it opens without one.
            stage.initOwner(ownerStage);
        }

        Label titleLabel = new Label(title == null ? "" : title.trim());
        titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setWrapText(true);
        titleLabel.getStyleClass().add("MainDashboardController-moved-style-002");
                applyInlineStyle(titleLabel, "MainDashboardController-moved-style-002");

        Label messageLabel = new Label(message == null ? "" : message.trim());
        messageLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        messageLabel.setAlignment(Pos.CENTER_LEFT);
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setWrapText(true);
        messageLabel.getStyleClass().add("MainDashboardController-moved-style-003");
                applyInlineStyle(messageLabel, "MainDashboardController-moved-style-003");

        VBox contentBox = new VBox(14, titleLabel, messageLabel);
        contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        contentBox.setAlignment(Pos.CENTER_RIGHT);
        contentBox.setPadding(new Insets(26, 26, 18, 26));

        Button confirmButton = new Button("تأكيد");
        styleMessageButton(confirmButton, false, "#3566b8");

        Button cancelButton = new Button("إلغاء");
        styleMessageButton(cancelButton, true, "#3566b8");

        cancelButton.setOnAction(e -> stage.close());
        confirmButton.setOnAction(e -> {
            confirmed.set(true);
            stage.close();
        });

        HBox buttonBox = new HBox(12, confirmButton, cancelButton);
        buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(0, 26, 22, 26));

        VBox card = new VBox(contentBox, buttonBox);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setMaxWidth(430);
        card.setPrefWidth(430);
        card.getStyleClass().add("MainDashboardController-moved-style-004");
                applyInlineStyle(card, "MainDashboardController-moved-style-004");

        StackPane overlay = new StackPane(card);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(20));
        overlay.getStyleClass().add("MainDashboardController-moved-style-005");
                applyInlineStyle(overlay, "MainDashboardController-moved-style-005");

        Scene scene = new Scene(overlay);
        applyAssistStylesheet(scene);
        scene.setFill(Color.TRANSPARENT);

        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            } else if (event.getCode() == KeyCode.ENTER) {
                confirmed.set(true);
                stage.close();
            }
        });

        stage.setScene(scene);
        stage.setResizable(false);
        applyAppIcon(stage);

        // The size is set after showing so the window fits its content, and the focus lands on the
        // confirm button.
        stage.setOnShown(event -> {
            stage.sizeToScene();
            confirmButton.requestFocus();
        });

        stage.showAndWait();
        return confirmed.get();
    }

    /**
     * Same dialog with no confirm check, so the first button always closes it and returns 1.
     */
    public int showCustomDialog(String title, Node body, double boxWidth, double boxHeight, String buttonOneText, String buttonTwoText) {
        return showCustomDialog(title, body, boxWidth, boxHeight, buttonOneText, buttonTwoText, null);
    }

    /**
     * Shows body under a title with two buttons and returns 1 for confirm, 0 for cancel (second
     * button or Escape), or -1 when the off-thread wait fails or neither action ran. The first
     * button is the default button and confirms; the second is the cancel button. With
     * confirmHandler, confirm closes only when it returns TRUE, so null or false keeps the dialog
     * open, for example while body input is invalid.
     */
    public int showCustomDialog(
            String title,
            Node body,
            double boxWidth,
            double boxHeight,
            String buttonOneText,
            String buttonTwoText,
            Supplier<Boolean> confirmHandler
    ) {
        // Blank or null button texts are replaced with fixed defaults; the other texts are
        // trimmed.
        String[] finalButtonTexts = new String[]{
            (buttonOneText == null || buttonOneText.trim().isEmpty()) ? "موافق" : buttonOneText.trim(),
            (buttonTwoText == null || buttonTwoText.trim().isEmpty()) ? "إلغاء" : buttonTwoText.trim()
        };

        // Starts at -1 and changes only when one of the two actions below runs.
        AtomicInteger clickedIndex = new AtomicInteger(-1);

        Runnable action = () -> {
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);
            Stage ownerStage = resolveWindowStage();
            if (ownerStage != null) {
                stage.initOwner(ownerStage);
            }

            Label titleLabel = new Label(title == null ? "" : title.trim());
            titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            titleLabel.setAlignment(Pos.CENTER_LEFT);
            titleLabel.setMaxWidth(Double.MAX_VALUE);
            titleLabel.setWrapText(true);
            titleLabel.getStyleClass().add("MainDashboardController-moved-style-006");
                applyInlineStyle(titleLabel, "MainDashboardController-moved-style-006");

            VBox contentBox = new VBox(10, titleLabel, body);
            contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            contentBox.setAlignment(Pos.CENTER);
            contentBox.setPadding(new Insets(10, 10, 10, 10));
            contentBox.setPrefWidth(boxWidth);
            contentBox.setMinWidth(boxWidth);
            contentBox.setMaxWidth(boxWidth);

            // A height of zero or below leaves the content height to its children; only the width
            // is always fixed.
            if (boxHeight > 0) {
                contentBox.setPrefHeight(boxHeight);
                contentBox.setMinHeight(boxHeight);
                contentBox.setMaxHeight(boxHeight);
            }

            HBox buttonBox = new HBox(10);
            buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            buttonBox.setAlignment(Pos.CENTER_LEFT);
            buttonBox.setPadding(new Insets(0, 26, 22, 30));

            Runnable confirmAction = () -> {
                boolean canClose = confirmHandler == null || Boolean.TRUE.equals(confirmHandler.get());
                if (canClose) {
                    clickedIndex.set(1);
                    stage.close();
                }
            };
            Runnable cancelAction = () -> {
                clickedIndex.set(0);
                stage.close();
            };

            // Builds the two buttons in order: index 0 becomes the default confirm button in
            // primary style, and index 1 the cancel button in secondary style.
            for (int i = 0; i < 2; i++) {
                String text = finalButtonTexts[i];
                Button button = new Button(text);
                boolean secondary = i == 1;
                styleMessageButton(button, secondary, "#3566b8");

                if (i == 0) {
                    button.setDefaultButton(true);
                }
                if (i == 1) {
                    button.setCancelButton(true);
                }

                if (i == 0) {
                    button.setOnAction(e -> confirmAction.run());
                } else {
                    button.setOnAction(e -> cancelAction.run());
                }

                buttonBox.getChildren().add(button);
            }

            VBox card = new VBox(contentBox, buttonBox);
            card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            card.setAlignment(Pos.CENTER);
            card.setPrefWidth(boxWidth);
            card.setMinWidth(boxWidth);
            card.setMaxWidth(boxWidth);
            card.getStyleClass().add("MainDashboardController-moved-style-007");
                applyInlineStyle(card, "MainDashboardController-moved-style-007");

            StackPane overlay = new StackPane(card);
            overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            overlay.setAlignment(Pos.CENTER);
            overlay.setPadding(new Insets(20));
            overlay.getStyleClass().add("MainDashboardController-moved-style-008");
                applyInlineStyle(overlay, "MainDashboardController-moved-style-008");

            Scene scene = new Scene(overlay);
            applyAssistStylesheet(scene);
            scene.setFill(Color.TRANSPARENT);

            scene.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelAction.run();
                } else if (event.getCode() == KeyCode.ENTER) {
                    confirmAction.run();
                }
            });

            stage.setScene(scene);
            stage.setResizable(false);
            applyAppIcon(stage);

            stage.setOnShown(event -> {
                stage.sizeToScene();
                if (!buttonBox.getChildren().isEmpty()) {
                    buttonBox.getChildren().get(0).requestFocus();
                }
            });

            stage.showAndWait();
        };

        // Off the JavaFX thread the dialog is posted there and the caller blocks on future.get
        // until it closes; on the JavaFX thread showAndWait blocks directly.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            FutureTask<Void> future = new FutureTask<>(() -> {
                action.run();
                return null;
            });
            Platform.runLater(future);

            try {
                future.get();
            } catch (Exception e) {
                return -1;
            }
        }

        return clickedIndex.get();
    }

    /**
     * Single-button dialog without a title, used to show a page such as the student file. The
     * button is both default and cancel, and Enter and Escape also close it, so any closing action
     * returns 1. -1 comes only from a failed off-thread wait or a window closed without that
     * action.
     */
    public int showCustomDialogRegistrationPage(Node body, double boxWidth, double boxHeight, String buttonText) {
        String finalButtonText = (buttonText == null || buttonText.trim().isEmpty()) ? "إغلاق" : buttonText.trim();
        AtomicInteger clickedIndex = new AtomicInteger(-1);

        Runnable action = () -> {
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);
            Stage ownerStage = resolveWindowStage();
            if (ownerStage != null) {
                stage.initOwner(ownerStage);
            }

            // body is placed into this new box, so it leaves any parent it already had.
            VBox contentBox = new VBox(10, body);
            contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            contentBox.setAlignment(Pos.CENTER);
            contentBox.setPadding(new Insets(10, 10, 10, 10));
            contentBox.setPrefWidth(boxWidth);
            contentBox.setMinWidth(boxWidth);
            contentBox.setMaxWidth(boxWidth);

            if (boxHeight > 0) {
                contentBox.setPrefHeight(boxHeight);
                contentBox.setMinHeight(boxHeight);
                contentBox.setMaxHeight(boxHeight);
            }

            HBox buttonBox = new HBox(10);
            buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            buttonBox.setAlignment(Pos.CENTER_LEFT);
            buttonBox.setPadding(new Insets(0, 20, 20, 30));

            Runnable closeAction = () -> {
                clickedIndex.set(1);
                stage.close();
            };

            Button closeButton = new Button(finalButtonText);
            styleMessageButton(closeButton, false, "#3566b8");
            closeButton.setDefaultButton(true);
            closeButton.setCancelButton(true);
            closeButton.setOnAction(e -> closeAction.run());
            buttonBox.getChildren().add(closeButton);

            VBox card = new VBox(contentBox, buttonBox);
            card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            card.setAlignment(Pos.CENTER);
            card.setPrefWidth(boxWidth);
            card.setMinWidth(boxWidth);
            card.setMaxWidth(boxWidth);
            card.getStyleClass().add("MainDashboardController-moved-style-009");
                applyInlineStyle(card, "MainDashboardController-moved-style-009");

            StackPane overlay = new StackPane(card);
            overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            overlay.setAlignment(Pos.CENTER);
            overlay.setPadding(new Insets(20));
            overlay.getStyleClass().add("MainDashboardController-moved-style-010");
                applyInlineStyle(overlay, "MainDashboardController-moved-style-010");

            Scene scene = new Scene(overlay);
            applyAssistStylesheet(scene);
            scene.setFill(Color.TRANSPARENT);

            scene.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE || event.getCode() == KeyCode.ENTER) {
                    closeAction.run();
                }
            });

            stage.setScene(scene);
            stage.setResizable(false);
            applyAppIcon(stage);

            stage.setOnShown(event -> {
                stage.sizeToScene();
                closeButton.requestFocus();
            });

            stage.showAndWait();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            FutureTask<Void> future = new FutureTask<>(() -> {
                action.run();
                return null;
            });
            Platform.runLater(future);

            try {
                future.get();
            } catch (Exception e) {
                return -1;
            }
        }

        return clickedIndex.get();
    }

    /**
     * Gives a dialog button the primary or secondary look, both as a style class and as the inline
     * style from inlineStyleFor.
     */
    private void styleMessageButton(Button button, boolean secondary, String accent) {
        button.getStyleClass().add(secondary ? "main-dashboard-message-button-secondary" : "main-dashboard-message-button-primary");
        applyInlineStyle(button, secondary ? "main-dashboard-message-button-secondary" : "main-dashboard-message-button-primary");
    }

    /**
     * Adds assist.css to the scene once; a missing resource or any error leaves the scene
     * unchanged.
     */
    private void applyAssistStylesheet(Scene scene) {
        if (scene == null) {
            return;
        }
        try {
            URL cssUrl = getClass().getResource("/css/assist.css");
            if (cssUrl != null) {
                String css = cssUrl.toExternalForm();
                if (!scene.getStylesheets().contains(css)) {
                    scene.getStylesheets().add(css);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes all listed variant classes and adds the chosen one, so a toast that switches from
     * warning to info ends up with only the info class. For nodes the inline style is replaced
     * with setStyle, not appended, so the colours fully swap; a class with no inline style leaves
     * the old inline style in place.
     */
    private void setOnlyCssClass(Styleable node, String[] removableClasses, String styleClass) {
        if (node == null) {
            return;
        }
        node.getStyleClass().removeAll(removableClasses);
        if (styleClass != null && !node.getStyleClass().contains(styleClass)) {
            node.getStyleClass().add(styleClass);
        }
        if (node instanceof Node) {
            String style = inlineStyleFor(styleClass);
            if (style != null && !style.trim().isEmpty()) {
                ((Node) node).setStyle(style);
            }
        }
    }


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
     * Looks up the inline style for the class and appends it; unknown classes map to an empty
     * string and change nothing.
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
     * Appends a style to the node's inline style, adding a semicolon separator when the old text
     * lacks one. For example an old style of -fx-opacity: 1 becomes -fx-opacity: 1; followed by
     * the new style. The contains check stops repeated calls from making the string longer.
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
     * Maps a style class to the inline CSS that is applied along with it. The info and warning
     * variants differ only in colours, and several classes share the same text. Unknown classes
     * give an empty string, which every caller treats as having no style.
     */
    private String inlineStyleFor(String styleClass) {
        switch (styleClass) {
            case "main-dashboard-floating-message-card-info":
                return "-fx-background-color: #5CCB89 !important; -fx-background-radius: 18 !important; -fx-border-radius: 18 !important; -fx-padding: 10 10 10 10 !important; -fx-min-height: 82 !important; -fx-pref-height: 82 !important; -fx-max-height: 82 !important;";
            case "main-dashboard-floating-message-card-warning":
                return "-fx-background-color: #EA7A6A !important; -fx-background-radius: 18 !important; -fx-border-radius: 18 !important; -fx-padding: 10 10 10 10 !important; -fx-min-height: 82 !important; -fx-pref-height: 82 !important; -fx-max-height: 82 !important;";
            case "main-dashboard-floating-message-title-info":
                return "-fx-text-fill: #F8FFFA !important; -fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important;";
            case "main-dashboard-floating-message-text-info":
                return "-fx-text-fill: #F8FFFA !important; -fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important;";
            case "main-dashboard-floating-message-title-warning":
                return "-fx-text-fill: #FFF7F7 !important; -fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important;";
            case "main-dashboard-floating-message-text-warning":
                return "-fx-text-fill: #FFF7F7 !important; -fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important;";
            case "MainDashboardController-moved-style-001":
                return "-fx-background-color: transparent !important;";
            case "main-dashboard-message-button-primary":
                return "-fx-font-family: 'Cairo' !important; -fx-font-size: 13px !important; -fx-font-weight: bold !important; -fx-background-radius: 14 !important; -fx-border-radius: 14 !important; -fx-min-width: 100 !important; -fx-pref-width: 100 !important; -fx-max-width: 100 !important; -fx-min-height: 38 !important; -fx-pref-height: 38 !important; -fx-padding: 0 18 0 18 !important; -fx-cursor: hand !important; -fx-background-color: #3566b8 !important; -fx-text-fill: white !important; -fx-border-color: #3566b8 !important; -fx-border-width: 1 !important;";
            case "MainDashboardController-moved-style-002":
                return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important; -fx-text-fill: #0f172a !important;";
            case "MainDashboardController-moved-style-003":
                return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-text-fill: #475569 !important; -fx-line-spacing: 3px !important;";
            case "MainDashboardController-moved-style-004":
                return "-fx-background-color: #ffffff !important; -fx-background-radius: 24 !important; -fx-border-color: #f1f5f9 !important; -fx-border-radius: 24 !important; -fx-border-width: 2 !important;";
            case "MainDashboardController-moved-style-005":
                return "-fx-background-color: TRANSPARENT !important;";
            case "MainDashboardController-moved-style-006":
                return "-fx-font-family: 'Cairo' !important; -fx-font-size: 15px !important; -fx-font-weight: bold !important; -fx-text-fill: #0f172a !important;";
            case "MainDashboardController-moved-style-007":
                return "-fx-background-color: #ffffff !important; -fx-background-radius: 24 !important; -fx-border-color: #f1f5f9 !important; -fx-border-radius: 24 !important; -fx-border-width: 2 !important;";
            case "MainDashboardController-moved-style-008":
                return "-fx-background-color: TRANSPARENT !important;";
            case "main-dashboard-message-button-secondary":
                return "-fx-font-family: 'Cairo' !important; -fx-font-size: 13px !important; -fx-font-weight: bold !important; -fx-background-radius: 14 !important; -fx-border-radius: 14 !important; -fx-min-width: 100 !important; -fx-pref-width: 100 !important; -fx-max-width: 100 !important; -fx-min-height: 38 !important; -fx-pref-height: 38 !important; -fx-padding: 0 18 0 18 !important; -fx-cursor: hand !important; -fx-background-color: #eef2f7 !important; -fx-text-fill: #334155 !important; -fx-border-color: #dbe3ee !important; -fx-border-width: 1 !important;";
            case "MainDashboardController-moved-style-009":
                return "-fx-background-color: #ffffff !important; -fx-background-radius: 24 !important; -fx-border-color: #f1f5f9 !important; -fx-border-radius: 24 !important; -fx-border-width: 2 !important;";
            case "MainDashboardController-moved-style-010":
                return "-fx-background-color: TRANSPARENT !important;";
            default:
                return "";
        }
    }

    /**
     * Immutable result of the access check. The three factory methods produce three exclusive
     * states: allow sets only allowOpen, openSignup sets only openSignupPage, and deny sets
     * neither but carries the alert type, title and message.
     */
    private static class StartupCheckResult {

        private final boolean allowOpen;
        private final boolean openSignupPage;
        /**
         * Alert fields are null for allow and signup results and are read only on the deny path.
         */
        private final Alert.AlertType alertType;
        private final String alertTitle;
        private final String alertMessage;

        private StartupCheckResult(boolean allowOpen, boolean openSignupPage, Alert.AlertType alertType, String alertTitle, String alertMessage) {
            this.allowOpen = allowOpen;
            this.openSignupPage = openSignupPage;
            this.alertType = alertType;
            this.alertTitle = alertTitle;
            this.alertMessage = alertMessage;
        }

        private static StartupCheckResult allow() {
            return new StartupCheckResult(true, false, null, null, null);
        }

        private static StartupCheckResult openSignup() {
            return new StartupCheckResult(false, true, null, null, null);
        }

        private static StartupCheckResult deny(Alert.AlertType alertType, String alertTitle, String alertMessage) {
            return new StartupCheckResult(false, false, alertType, alertTitle, alertMessage);
        }
    }
}
