/*
 * Backs the start page. A button action opens a fixed website in the system browser when the
 * desktop API is available. Private helpers route dialogs through the active
 * MainDashboardController on the FX thread, mirroring the signup controller's helpers.
 */
package controllers;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollPane;

public class StartPageController implements Initializable {

    @FXML
    private ScrollPane mainScroll;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Does nothing when Desktop is unsupported. Browse failures are only printed, so the user sees
     * no feedback.
     */
    @FXML
    private void openWebsite() {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI("https://product-site.example"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();

        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }

        return dashboard;
    }

    /**
     * Looks up the dashboard before scheduling, so a missing instance throws here. The title then
     * picks a warning or info dialog.
     */
    private void showMessageBox(String title, String message) {
        MainDashboardController dashboard = getDashboard();

        Platform.runLater(() -> {
            if (isWarningTitle(title)) {
                dashboard.showWarningMessage(title, message);
            } else {
                dashboard.showInfoMessage(title, message);
            }
        });
    }

    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    /**
     * A null title counts as info. Any of the three fixed words marks a warning.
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
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

}
