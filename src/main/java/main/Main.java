/*
 * Starts the JavaFX desktop app. start makes sure the notification schema exists, loads the
 * dashboard FXML into a 1280 by 800 scene with two stylesheets, and shows it. Background services
 * are started later and separately through startLocalServices. stop closes the extension bridge
 * when the app ends.
 */
package main;

import helpers.NotificationService;
import helpers.bridge.ExtensionBridgeService;
import helpers.noor.NoorService;
import helpers.whatsapp.WhatsAppService;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // This runs before the FXML load, so the schema is in place before any dashboard code
        // runs.
        NotificationService.ensureSchema();
        Parent root = FXMLLoader.load(Main.class.getResource("/views/MainDashboard.fxml"));
        Scene scene = new Scene(root, 1280, 800);
        scene.getStylesheets().add(Main.class.getResource("/css/alwakeel.css").toExternalForm());
        scene.getStylesheets().add(Main.class.getResource("/css/assist.css").toExternalForm());
        stage.setTitle("شؤون الطلاب");
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Frees the bridge's port so the process can end.
     */
    @Override
    public void stop() {
        ExtensionBridgeService.getInstance().close();
    }

    /**
     * Called only once the licence check allows opening. Each failure is printed and the window
     * stays.
     */
    public static void startLocalServices() {
        try {
            // getInstance is called only for the construction it triggers, and the result is
            // dropped; each service has its own try block, so one failing does not stop the next
            // from starting.
            NoorService.getInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            WhatsAppService.getInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            ExtensionBridgeService.getInstance().start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // launch blocks until the app exits and calls start on the JavaFX thread.
        launch(args);
    }
}
