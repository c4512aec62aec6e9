package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controllers.MainDashboardController;
import controllers.SignupPageController;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import support.Fx;

class StartupAndSignupTest {

    @Test
    void schemaIsCreatedWithReferenceRows() throws Exception {
        try (Connection conn = SqliteConnection.connect();
             ResultSet rs = conn.createStatement().executeQuery(
                     "SELECT (SELECT COUNT(*) FROM classes), (SELECT COUNT(*) FROM stages), "
                     + "(SELECT COUNT(*) FROM sqlite_master WHERE name IN ('attendance_records', 'behavior_records', "
                     + "'notifications', 'whatsapp_saved', 'bus_seats', 'letter_records', 'pledge_records'))")) {
            assertEquals(12, rs.getInt(1));
            assertEquals(3, rs.getInt(2));
            assertEquals(7, rs.getInt(3));
        }
    }

    @Test
    void startupCheckOpensSignupPageWithMenuDisabledWhenNoLocalSignup() throws Exception {
        MainDashboardController dashboard = Fx.newDashboard();
        StackPane content = (StackPane) Fx.field(dashboard, "contentHolder");
        VBox sideMenu = (VBox) Fx.field(dashboard, "sideMenu");
        Fx.waitFor(() -> content.lookup("#schoolPhone") != null, 20000);
        assertTrue(Fx.call(sideMenu::isDisable));
    }

    @Test
    void signupRejectsEmptyFieldAndBadPhone() throws Exception {
        Fx.dashboard();
        SignupPageController signup = Fx.loadPage("/views/SignupPage.fxml");
        assertEquals("أدخلت قيمة غير صحيحة  في أحد الحقول !", submit(signup, "مدرسة", "", "الرياض"));
        assertEquals("أدخلت قيمة غير صحيحة  في أحد الحقول !", submit(signup, "مدرسة", "512345678", "الرياض"));
    }

    @Test
    void signupShowsTheLicenceServerRefusalAndStoresNothing() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process stub = new ProcessBuilder(java, "stubs/LicenseServerStub.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        String previous = System.getProperty("license.api.url");
        try {
            stub.getInputStream().read();
            System.setProperty("license.api.url", "http://127.0.0.1:" + port);
            Fx.dashboard();
            SignupPageController signup = Fx.loadPage("/views/SignupPage.fxml");
            String message = submit(signup, "مدرسة الاختبار", "0512345678", "الرياض");
            assertTrue(message.contains("يرفض"), message);
            try (Connection conn = SqliteConnection.connect();
                 ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM signup")) {
                assertEquals(0, rs.getInt(1));
            }
            assertFalse(Fx.call(() -> ((TextField) Fx.field(signup, "schoolPhone")).getText().isEmpty()));
        } finally {
            System.setProperty("license.api.url", previous);
            stub.destroy();
        }
    }

    private static String submit(SignupPageController signup, String name, String phone, String city) throws Exception {
        Fx.clearMessage();
        Fx.run(() -> {
            try {
                ((TextField) Fx.field(signup, "schoolName")).setText(name);
                ((TextField) Fx.field(signup, "schoolPhone")).setText(phone);
                ((TextField) Fx.field(signup, "schoolCity")).setText(city);
                ((Button) Fx.field(signup, "signupButton")).fire();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Fx.waitFor(() -> {
            try {
                return !Fx.lastMessage().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        return Fx.lastMessage();
    }
}
