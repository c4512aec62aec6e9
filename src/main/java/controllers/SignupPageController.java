/*
 * Registers a school from a signup form and records the result in a local signup table. The click
 * handler validates three fields and calls LicenseApiClient.register with a device identifier.
 * Depending on the response, it then opens the start page, shows the server's message, or exits
 * the application. The device identifier is the first active physical adapter's hardware address,
 * with a fallback ID kept in a file under APPDATA. Dialogs go through the active
 * MainDashboardController via Platform.runLater, so they appear only after the handler returns.
 */
package controllers;

import java.io.File;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import main.LicenseApiClient;
import main.SqliteConnection;

public class SignupPageController implements Initializable {

    @FXML
    private TextField schoolName;

    @FXML
    private TextField schoolPhone;

    @FXML
    private TextField schoolCity;

    @FXML
    private Button signupButton;

    /**
     * Set through setMainDashboardController and used only to open the start page after signup. It
     * must be set before a response with allowOpen arrives. Dialogs use the static active instance
     * instead.
     */
    private MainDashboardController mainDashboardController;

    /**
     * Sent with every register call to identify the program and its version to the license
     * service.
     */
    private static final String PROGRAM_CODE = "alwakeelPlus";
    private static final String APP_VERSION = "2.9";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void signupButton_Handeller(final ActionEvent event) {

        // The trimmed phone must be exactly ten digits starting with 05. For example, 0512345678
        // passes, while 512345678 or 05123 fail.
        if (schoolName.getText().trim().isEmpty() || schoolCity.getText().trim().isEmpty()
                || schoolPhone.getText().trim().isEmpty() || !schoolPhone.getText().trim().matches("^[0][5][0-9]{8}$")) {

            showWarningMessage("رسالة تنبيه:", "أدخلت قيمة غير صحيحة  في أحد الحقول !");
            return;
        }

        try {

            // Disabled during the call to block repeat clicks. Every return path below, including
            // the catch block, re-enables it.
            signupButton.setDisable(true);

            Connection conn2 = SqliteConnection.connect();

            if (conn2 == null) {
                showWarningMessage("رسالة تنبيه:", "تعذر اعداد اتصال بالقاعدة.");
                signupButton.setDisable(false);
                return;
            }

            String currentDeviceID = getDeviceID();
            String currentSchoolName = schoolName.getText().trim();
            String currentSchoolPhone = schoolPhone.getText().trim();
            String currentSchoolCity = schoolCity.getText().trim();

            LicenseApiClient.LicenseApiResponse apiResponse = LicenseApiClient.register(
                    currentSchoolName,
                    currentSchoolPhone,
                    currentSchoolCity,
                    PROGRAM_CODE,
                    currentDeviceID,
                    APP_VERSION
            );

            // A blank status is treated as failure: only the server's title and message are shown,
            // and nothing is written locally.
            if (apiResponse.status == null || apiResponse.status.trim().isEmpty()) {
                conn2.close();
                signupButton.setDisable(false);
                showWarningMessage(apiResponse.messageTitle, apiResponse.message);
                return;
            }

            // The local save prints and swallows its own errors, so the fields are cleared and the
            // flow continues even if no row was written.
            localSignUpUser(conn2, currentSchoolName, currentSchoolPhone, currentSchoolCity, currentDeviceID, apiResponse.status, apiResponse.isSignup);

            this.schoolName.setText("");
            this.schoolPhone.setText("");
            this.schoolCity.setText("");

            conn2.close();
            signupButton.setDisable(false);

            // allowOpen takes precedence over exitApp and messageType. The message is shown as
            // info and the dashboard switches to the start page.
            if (apiResponse.allowOpen) {
                showInfoMessage(apiResponse.messageTitle, apiResponse.message);
                this.mainDashboardController.openStartPageAfterSignup();
                return;
            }

            // Without exitApp, messageType picks the dialog. Any type other than warning or info
            // shows nothing.
            if (!apiResponse.exitApp) {
                if ("warning".equalsIgnoreCase(apiResponse.messageType)) {
                    showWarningMessage(apiResponse.messageTitle, apiResponse.message);
                } else if ("info".equalsIgnoreCase(apiResponse.messageType)) {
                    showInfoMessage(apiResponse.messageTitle, apiResponse.message);
                }
                return;
            }

            // When exitApp is set, the warning stays visible for five seconds before the
            // application ends.
            showWarningMessageAndExit(apiResponse.messageTitle, apiResponse.message);

        } catch (Exception exception) {
            // Any exception, such as from register or from closing the connection, re-enables the
            // button and shows a generic error instead of the server message.
            exception.printStackTrace();
            signupButton.setDisable(false);
            showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء تنفيذ عملية التسجيل.");
        }

    }

    public void setMainDashboardController(MainDashboardController mainDashboardController) {
        this.mainDashboardController = mainDashboardController;
    }

    /**
     * Returns the hardware address of the first interface that is up, not loopback and not
     * virtual, as uppercase hex without separators. For example, bytes 00 1A 2B 3C 4D 5E give
     * 001A2B3C4D5E. Enumeration order decides between several such adapters. With none found, or
     * on any exception, the file-backed ID is used.
     */
    private String getDeviceID() {

        try {

            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                if (network == null) {
                    continue;
                }

                if (network.isLoopback() || network.isVirtual() || !network.isUp()) {
                    continue;
                }

                byte[] mac = network.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02X keeps leading zeros so each byte yields two characters, and
                        // negative bytes format as their unsigned value.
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
     * Gives a stable ID across runs when no hardware address is found. It returns the trimmed
     * content of device.id if that is non-empty. Otherwise it writes and returns LOCAL_ plus 32
     * uppercase hex characters from a random UUID. If file access throws, it returns LOCAL_ plus
     * the absolute hash of user name, OS name and home directory, which is not stored.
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

            String newId = "LOCAL_" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
            Files.write(deviceFile.toPath(), newId.getBytes());

            return newId;

        } catch (Exception e) {
            return "LOCAL_" + Math.abs((System.getProperty("user.name") + System.getProperty("os.name") + System.getProperty("user.home")).hashCode());
        }
    }

    /**
     * Upserts by phone number. A row with the same schoolPhone gets the new name, city, device,
     * status and is_signup; otherwise a row is inserted. Errors are printed, not rethrown. The
     * connection stays open for the caller to close.
     */
    private void localSignUpUser(Connection conn2, String schoolName, String schoolPhone, String schoolCity, String deviceID, String status, int is_signup) {

        try {

            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?;";
            PreparedStatement checkStmt = conn2.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?;";
                PreparedStatement updateStmt = conn2.prepareStatement(updateSql);
                updateStmt.setString(1, schoolName);
                updateStmt.setString(2, schoolCity);
                updateStmt.setString(3, deviceID);
                updateStmt.setString(4, status);
                updateStmt.setInt(5, is_signup);
                updateStmt.setString(6, schoolPhone);
                updateStmt.executeUpdate();
                updateStmt.close();
            } else {
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?);";
                PreparedStatement insertStmt = conn2.prepareStatement(insertSql);
                insertStmt.setString(1, schoolName);
                insertStmt.setString(2, schoolPhone);
                insertStmt.setString(3, schoolCity);
                insertStmt.setString(4, deviceID);
                insertStmt.setString(5, status);
                insertStmt.setInt(6, is_signup);
                insertStmt.executeUpdate();
                insertStmt.close();
            }

            rs.close();
            checkStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog and the five-second pause both start on the FX thread. When the pause ends, the
     * FX platform shuts down and the JVM exits with status 0.
     */
    private void showWarningMessageAndExit(String title, String message) {
        Platform.runLater(() -> {
            getDashboard().showWarningMessage(title, message);
            PauseTransition delay = new PauseTransition(Duration.seconds(5));
            delay.setOnFinished(event -> {
                Platform.exit();
                System.exit(0);
            });
            delay.play();
        });
    }

    /**
     * Called inside runLater lambdas elsewhere, so a missing dashboard throws on the FX thread
     * rather than in the caller.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * The dashboard is looked up before scheduling, so a missing one throws in the caller. The
     * title alone picks warning or info.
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
     * A null title counts as info. A title containing any of the three fixed words counts as a
     * warning.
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
