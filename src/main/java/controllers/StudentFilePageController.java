package controllers;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import main.HasMainController;
import main.SqliteConnection;

public class StudentFilePageController implements Initializable, HasMainController {

    @FXML
    private Label studentNameLabel;
    @FXML
    private Label studentSafLabel;
    @FXML
    private Label studentFaselLabel;

    private MainDashboardController mainController;
    private Connection conn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void setMainController(MainDashboardController mainController) {
        this.mainController = mainController;
    }

    /**
     * Shows its own warning and returns false when the student cannot be loaded. The connection
     * stays open until closeConnection().
     */
    public boolean loadStudentFileByDetailId(int studentDetailId) {
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                getDashboard().showWarningMessage("رسالة تنبيه:", "تعذر اعداد اتصال بالقاعدة.");
                return false;
            }
            String sql = "SELECT s.student_name, COALESCE(sf.saf_name, '') AS saf_name, COALESCE(f.fasel_num, '') AS fasel_num "
                    + "FROM student_details sd JOIN students s ON s.student_id = sd.student_id "
                    + "LEFT JOIN safs sf ON sf.saf_id = sd.saf_id LEFT JOIN fasels f ON f.fasel_id = sd.fasel_id "
                    + "WHERE sd.id = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, studentDetailId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        getDashboard().showWarningMessage("رسالة تنبيه:", "الطالب غير موجود.");
                        return false;
                    }
                    studentNameLabel.setText(rs.getString("student_name"));
                    studentSafLabel.setText(rs.getString("saf_name"));
                    studentFaselLabel.setText(rs.getString("fasel_num"));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            getDashboard().showWarningMessage("رسالة خطأ:", "تعذر تحميل ملف الطالب.");
            return false;
        }
    }

    public void closeConnection() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignored) {
        }
        conn = null;
    }

    private MainDashboardController getDashboard() {
        if (mainController != null) {
            return mainController;
        }
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }
}
