/*
 * Drives the main dashboard through its private handlers and checks what it shows. Each side-menu
 * handler must load a page whose marker node can be found in the content holder. The header must
 * show a school name written straight to the database. The notification badge and list must follow
 * notifications that are added, marked read and cleared. Handlers are invoked reflectively by name
 * with a single null argument, and each UI read happens inside Fx.call after the action it checks.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helpers.NotificationService;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import support.Fx;

class MainDashboardControllerTest {

    @Test
    void sideMenuOpensEveryPage() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        StackPane content = (StackPane) Fx.field(dashboard, "contentHolder");
        // LinkedHashMap keeps insertion order, so the pages open in a fixed sequence, each
        // replacing the previous one in contentHolder. Each value is a CSS selector for a node
        // expected on the page that the key's handler loads.
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("openStartPage", ".hyperlink");
        pages.put("openRegistrationPage", "#safMenu");
        pages.put("openAbsenceStatistics", "#absenceContentPane");
        pages.put("openViolationStatistics", "#violationContentPane");
        pages.put("openBusPage", "#addBusButton");
        pages.put("openMulakasPage", "#weeklyAbsencePdfButton");
        pages.put("openWhatsAppPage", "#notificationDatePicker");
        pages.put("openWhatsAppGeneral", "#teachersTargetButton");
        pages.put("openSettingPage", "#uploadButton");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            Fx.run(() -> {
                try {
                    // The cast to Object passes one null argument rather than a null varargs
                    // array.
                    Fx.invoke(dashboard, page.getKey(), (Object) null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertNotNull(Fx.call(() -> {
                // applyCss runs before lookup so the freshly loaded page has its CSS and skins
                // applied, which selector lookup can depend on.
                content.applyCss();
                return content.lookup(page.getValue());
            }), page.getKey());
        }
    }

    @Test
    void headerShowsTheSchool() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        Fx.sql("INSERT INTO schools (stage_id, school_type, school_name) VALUES (2, 'المرحلة المتوسطة', 'متوسطة الترويسة')");
        Fx.run(dashboard::refreshDashboardHeader);
        assertEquals("متوسطة الترويسة", Fx.call(() -> ((Label) Fx.field(dashboard, "dashboardSchoolNameLabel")).getText()));
    }

    @Test
    void notificationsCountListMarkReadAndClearAll() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        // Soft-deletes every existing notification so the badge counts only the two added below;
        // without this, rows left by earlier tests would inflate the expected "2".
        Fx.sql("UPDATE notifications SET is_deleted = 1");
        NotificationService.addStudentEventNotification(501, NotificationService.TYPE_LATE, "طالب الإشعار", null, null);
        NotificationService.addStudentEventNotification(501, NotificationService.TYPE_BEHAVIOR, "طالب الإشعار", null, null);
        Label badge = (Label) Fx.field(dashboard, "notificationBadgeLabel");
        VBox list = (VBox) Fx.field(dashboard, "notificationsList");
        Fx.run(dashboard::refreshNotificationBadge);
        assertEquals("2", Fx.call(badge::getText));

        Fx.run(() -> {
            try {
                Fx.invoke(dashboard, "toggleNotificationsPanel", (Object) null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(2, (int) Fx.call(() -> list.lookupAll(".notification-card").size()));
        // Marking the newest of the two notifications read should drop the unread count from 2 to
        // 1.
        int id = NotificationService.loadLatestNotifications(10).get(0).getNotificationId();
        NotificationService.markAsRead(id);
        Fx.run(dashboard::refreshNotificationBadge);
        assertEquals("1", Fx.call(badge::getText));

        // Queued with Platform.runLater without waiting for it to finish, so the test can go on to
        // find and press the confirmation button the handler brings up.
        Platform.runLater(() -> {
            try {
                Fx.invoke(dashboard, "clearAllNotifications", (Object) null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Fx.waitFor(() -> confirmButton() != null, 10000);
        Fx.run(() -> confirmButton().fire());
        Fx.waitFor(() -> list.lookupAll(".notification-card").isEmpty(), 10000);
        assertEquals(0, NotificationService.getUnreadCount());
        // With nothing unread, the badge passes if it is hidden, empty or shows "0".
        assertTrue(Fx.call(() -> !badge.isVisible() || badge.getText().isEmpty() || "0".equals(badge.getText())));
    }

    /**
     * Scans every open window for the confirmation button by its text and skips windows without a
     * scene. Returns null until such a button exists, which the waitFor calls poll on.
     */
    private static Button confirmButton() {
        for (Window window : Window.getWindows()) {
            if (window.getScene() == null) {
                continue;
            }
            for (Node node : window.getScene().getRoot().lookupAll(".button")) {
                if (node instanceof Button && "تأكيد".equals(((Button) node).getText())) {
                    return (Button) node;
                }
            }
        }
        return null;
    }
}
