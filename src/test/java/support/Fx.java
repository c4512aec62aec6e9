package support;

import controllers.MainDashboardController;
import controllers.SignupPageController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import main.HasMainController;
import main.SqliteConnection;

/**
 * Test support: starts JavaFX once, opens the main window as main.Main does (the startup licence
 * check runs and, with no signup row, opens the signup page), and loads pages into it the way the
 * dashboard's loadCenter does. The database lives under the test user.home (see pom.xml).
 */
public final class Fx {

    private static boolean started;
    private static MainDashboardController dashboard;

    private Fx() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        Platform.startup(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
        Platform.setImplicitExit(false);
        started = true;
    }

    public static <T> T call(Callable<T> action) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    public static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Waits for the FX queue to drain: earlier runLater work has run. */
    public static void settle() throws Exception {
        run(() -> { });
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in " + timeoutMillis + " ms");
    }

    /** The main window, opened once per test run. The signup table must stay empty. */
    public static synchronized MainDashboardController dashboard() throws Exception {
        start();
        if (dashboard == null) {
            dashboard = call(() -> {
                FXMLLoader loader = new FXMLLoader(Fx.class.getResource("/views/MainDashboard.fxml"));
                Parent root = loader.load();
                Stage stage = new Stage();
                stage.setScene(new Scene(root, 1280, 800));
                stage.show();
                return loader.getController();
            });
            // The startup check replaces the centre with the signup page: wait for it, so a page
            // loaded next is not replaced.
            StackPane content = (StackPane) field(dashboard, "contentHolder");
            waitFor(() -> content.lookup("#schoolPhone") != null, 20000);
        }
        return dashboard;
    }

    /** Closes the main window and opens a new one, whose startup check runs again. */
    public static synchronized MainDashboardController newDashboard() throws Exception {
        if (dashboard != null) {
            MainDashboardController old = dashboard;
            run(() -> ((StackPane) fieldUnchecked(old, "rootPane")).getScene().getWindow().hide());
            dashboard = null;
        }
        return dashboard();
    }

    private static Object fieldUnchecked(Object target, String name) {
        try {
            return field(target, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Loads a page into the dashboard's centre as loadCenter does, and returns its controller. */
    public static <T> T loadPage(String fxmlPath) throws Exception {
        MainDashboardController main = dashboard();
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(Fx.class.getResource(fxmlPath));
            Parent content = loader.load();
            Object controller = loader.getController();
            if (controller instanceof HasMainController) {
                ((HasMainController) controller).setMainController(main);
            }
            if (controller instanceof SignupPageController) {
                ((SignupPageController) controller).setMainDashboardController(main);
            }
            ((StackPane) field(main, "contentHolder")).getChildren().setAll(content);
            // Controls get their skins as when the page is drawn; until then a ComboBox or
            // DatePicker value change fires no action.
            content.applyCss();
            @SuppressWarnings("unchecked")
            T typed = (T) controller;
            return typed;
        });
    }

    /** The text of the dashboard's floating message, "" when none was shown yet. */
    public static String lastMessage() throws Exception {
        return call(() -> {
            Label label = (Label) field(dashboard(), "floatingMessageTextLabel");
            return label == null ? "" : label.getText();
        });
    }

    public static void clearMessage() throws Exception {
        run(() -> {
            try {
                Label label = (Label) field(dashboard(), "floatingMessageTextLabel");
                if (label != null) {
                    label.setText("");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs one statement on the program's database (test data setup). */
    public static void sql(String statement, Object... params) throws Exception {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }
}
