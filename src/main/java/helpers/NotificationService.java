/*
 * Records, lists and updates student notifications in a SQLite notifications table through static
 * methods. Each opens a connection from SqliteConnection.connect, runs one or a few prepared
 * statements, and closes it in a finally block. ensureSchema adds the event_date column and its
 * index, fills a missing student_id from student_details, and deletes rows whose
 * attendance_record_actions source is gone; the insert that names event_date needs it to have run
 * first. Reads and updates skip rows flagged is_deleted, so deletion is soft. Failures are printed
 * and turned into false, zero or an empty list instead of thrown.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class NotificationService {
    /**
     * Label values callers can pass as notificationType; no method here checks notificationType
     * against them, so any non-blank text is stored.
     */
    public static final String TYPE_ABSENCE_EXCUSED = "غياب بعذر";
    public static final String TYPE_ABSENCE_UNEXCUSED = "غياب بدون عذر";
    public static final String TYPE_LATE = "تأخر";
    public static final String TYPE_EARLY_EXIT = "خروج مبكر";
    public static final String TYPE_BEHAVIOR = "مخالفة";

    private NotificationService() {
    }

    /**
     * Migrates and tidies the notifications table, and each step can be rerun without harm, so it
     * can run at every start. Any SQLException stops the remaining steps and is only printed, so a
     * failing ALTER leaves the index, backfill and cleanup undone.
     */
    public static void ensureSchema() {
        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            // connect may hand back null; the method then does nothing.
            if (conn == null) {
                return;
            }

            boolean hasEventDate = false;
            try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(notifications)");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if ("event_date".equalsIgnoreCase(rs.getString("name"))) {
                        hasEventDate = true;
                        break;
                    }
                }
            }

            // SQLite has no ADD COLUMN IF NOT EXISTS, so the column is added only when the scan
            // above did not find it; a second ALTER would fail with a duplicate column error.
            if (!hasEventDate) {
                try (PreparedStatement ps = conn.prepareStatement("ALTER TABLE notifications ADD COLUMN event_date TEXT")) {
                    ps.executeUpdate();
                }
            }

            // The index leads with event_date, then student_detail_id, so it serves lookups
            // filtered by date alone or by date and student detail together.
            try (PreparedStatement ps = conn.prepareStatement(
                    "CREATE INDEX IF NOT EXISTS idx_notifications_event_date ON notifications(event_date, student_detail_id)")) {
                ps.executeUpdate();
            }

            // Backfills student_id from the linked student_details row; rows whose
            // student_detail_id has no match get NULL from the subquery and stay NULL.
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE notifications "
                  + "SET student_id = (SELECT sd.student_id FROM student_details sd WHERE sd.id = notifications.student_detail_id) "
                  + "WHERE student_id IS NULL")) {
                ps.executeUpdate();
            }

            // Removes notifications that point at attendance_record_actions rows that no longer
            // exist. Rows with a NULL source_id or another source_table are kept. This is a real
            // DELETE, unlike the soft delete in deleteNotification.
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM notifications "
                  + "WHERE source_table = 'attendance_record_actions' "
                  + "AND source_id IS NOT NULL "
                  + "AND NOT EXISTS (SELECT 1 FROM attendance_record_actions a WHERE a.id = notifications.source_id)")) {
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            System.out.println("NotificationService.ensureSchema: " + ex.getMessage());
        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * Passes a null studentId, so the full overload looks it up from student_details; no
     * event_date is written.
     */
    public static boolean addNotification(int studentDetailId,
                                          String notificationType,
                                          String title,
                                          String message,
                                          String sourceTable,
                                          Integer sourceId) {
        return addNotification(studentDetailId, null, notificationType, title, message, sourceTable, sourceId);
    }

    /**
     * Returns false without touching the database when studentDetailId is not positive or type,
     * title or message is null or whitespace only; these three are trimmed before storing. Returns
     * true when one row was inserted, and false on a null connection or SQLException.
     */
    public static boolean addNotification(int studentDetailId,
                                          Integer studentId,
                                          String notificationType,
                                          String title,
                                          String message,
                                          String sourceTable,
                                          Integer sourceId) {
        if (studentDetailId <= 0 || isBlank(notificationType) || isBlank(title) || isBlank(message)) {
            return false;
        }

        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                return false;
            }

            // A null, zero or negative studentId counts as absent and is looked up; if the lookup
            // finds nothing the column is written as NULL. Example: studentId 0 with
            // studentDetailId 12 stores the student_id of student_details row 12, or NULL if there
            // is no such row.
            Integer resolvedStudentId = studentId;
            if (resolvedStudentId == null || resolvedStudentId <= 0) {
                resolvedStudentId = getStudentId(conn, studentDetailId);
            }

            String sql = "INSERT INTO notifications (student_detail_id, student_id, notification_type, title, message, "
                    + "source_table, source_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, studentDetailId);
                if (resolvedStudentId != null && resolvedStudentId > 0) {
                    ps.setInt(2, resolvedStudentId);
                } else {
                    ps.setNull(2, Types.INTEGER);
                }
                ps.setString(3, notificationType.trim());
                ps.setString(4, title.trim());
                ps.setString(5, message.trim());

                // Blank source text is stored as NULL rather than empty text. A sourceId of 0 or
                // below is also stored as NULL, so the cleanup in ensureSchema, which needs
                // source_id IS NOT NULL, never matches such rows.
                if (isBlank(sourceTable)) {
                    ps.setNull(6, Types.VARCHAR);
                } else {
                    ps.setString(6, sourceTable.trim());
                }

                if (sourceId == null || sourceId <= 0) {
                    ps.setNull(7, Types.INTEGER);
                } else {
                    ps.setInt(7, sourceId);
                }

                return ps.executeUpdate() > 0;
            }
        } catch (SQLException ex) {
            System.out.println("NotificationService.addNotification: " + ex.getMessage());
            return false;
        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * Same as the seven-argument overload plus event_date, which loadLatestNotifications shows in
     * place of created_at when set. The INSERT names event_date, so it fails with a SQLException,
     * returned as false, if ensureSchema has not yet added that column.
     */
    public static boolean addNotification(int studentDetailId,
                                          Integer studentId,
                                          String notificationType,
                                          String title,
                                          String message,
                                          String sourceTable,
                                          Integer sourceId,
                                          String eventDate) {
        if (studentDetailId <= 0 || isBlank(notificationType) || isBlank(title) || isBlank(message)) {
            return false;
        }

        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                return false;
            }

            Integer resolvedStudentId = studentId;
            if (resolvedStudentId == null || resolvedStudentId <= 0) {
                resolvedStudentId = getStudentId(conn, studentDetailId);
            }

            String sql = "INSERT INTO notifications (student_detail_id, student_id, notification_type, title, "
                    + "message, source_table, source_id, event_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, studentDetailId);
                if (resolvedStudentId != null && resolvedStudentId > 0) {
                    ps.setInt(2, resolvedStudentId);
                } else {
                    ps.setNull(2, Types.INTEGER);
                }
                ps.setString(3, notificationType.trim());
                ps.setString(4, title.trim());
                ps.setString(5, message.trim());

                if (isBlank(sourceTable)) {
                    ps.setNull(6, Types.VARCHAR);
                } else {
                    ps.setString(6, sourceTable.trim());
                }

                if (sourceId == null || sourceId <= 0) {
                    ps.setNull(7, Types.INTEGER);
                } else {
                    ps.setInt(7, sourceId);
                }

                // A blank eventDate is stored as NULL, so display_date falls back to created_at;
                // non-blank text is trimmed but not checked as a date.
                if (isBlank(eventDate)) {
                    ps.setNull(8, Types.VARCHAR);
                } else {
                    ps.setString(8, eventDate.trim());
                }

                return ps.executeUpdate() > 0;
            }
        } catch (SQLException ex) {
            System.out.println("NotificationService.addNotification(eventDate): " + ex.getMessage());
            return false;
        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * Builds the title and message from the type and student name, using fixed default labels when
     * either is blank. Type, title and message are therefore never blank, so only a non-positive
     * studentDetailId, a null connection or a SQL error can make this return false.
     */
    public static boolean addStudentEventNotification(int studentDetailId,
                                                      String notificationType,
                                                      String studentName,
                                                      String sourceTable,
                                                      Integer sourceId) {
        String safeType = isBlank(notificationType) ? "إشعار" : notificationType.trim();
        String safeName = isBlank(studentName) ? "الطالب" : studentName.trim();
        String title = safeType;
        String message = "تم تسجيل " + safeType + " للطالب: " + safeName;
        return addNotification(studentDetailId, safeType, title, message, sourceTable, sourceId);
    }

    /**
     * Counts rows that are neither read nor soft-deleted. Returns 0 when there is no connection or
     * the query fails, which looks the same as having no unread notifications.
     */
    public static int getUnreadCount() {
        String sql = "SELECT COUNT(*) AS c FROM notifications WHERE is_deleted = 0 AND is_read = 0";
        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                return 0;
            }
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("c") : 0;
            }
        } catch (SQLException ex) {
            System.out.println("NotificationService.getUnreadCount: " + ex.getMessage());
            return 0;
        } finally {
            closeQuietly(conn);
        }
    }

    public static List<NotificationItem> loadLatestNotifications(int limit) {
        // A limit of 0 or below means the default of 30 rows; there is no upper cap.
        int safeLimit = limit <= 0 ? 30 : limit;
        List<NotificationItem> items = new ArrayList<>();

        // Newest first by created_at, with notification_id breaking ties between equal timestamps.
        // The student name is reached through student_id when set, else through the
        // student_details row; both joins are LEFT, so a notification with no matching student
        // still appears, with an empty name.
        String sql = "SELECT n.notification_id, n.student_detail_id, n.student_id, n.notification_type, n.title, "
                + "n.message, n.source_table, n.source_id, n.is_read, n.created_at, n.read_at, "
                + "COALESCE(n.event_date, n.created_at) AS display_date, "
                + "COALESCE(s.student_name, '') AS student_name "
                + "FROM notifications n "
                + "LEFT JOIN student_details sd ON sd.id = n.student_detail_id "
                + "LEFT JOIN students s ON s.student_id = COALESCE(n.student_id, sd.student_id) "
                + "WHERE n.is_deleted = 0 "
                + "ORDER BY n.created_at DESC, n.notification_id DESC LIMIT ?";

        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                return items;
            }

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, safeLimit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // is_read counts as read only when it equals 1; student_id and source_id
                        // go through readNullableInt so NULL stays null instead of becoming 0.
                        items.add(new NotificationItem(
                                rs.getInt("notification_id"),
                                rs.getInt("student_detail_id"),
                                readNullableInt(rs, "student_id"),
                                rs.getString("notification_type"),
                                rs.getString("title"),
                                rs.getString("message"),
                                rs.getString("source_table"),
                                readNullableInt(rs, "source_id"),
                                rs.getInt("is_read") == 1,
                                rs.getString("created_at"),
                                rs.getString("read_at"),
                                rs.getString("display_date"),
                                rs.getString("student_name")
                        ));
                    }
                }
            }
        } catch (SQLException ex) {
            // Rows added before the error stay in the list and are returned.
            System.out.println("NotificationService.loadLatestNotifications: " + ex.getMessage());
        } finally {
            closeQuietly(conn);
        }

        return items;
    }

    /**
     * Returns false for a non-positive id, and also when the row is missing or soft-deleted or the
     * connection fails, because the one-id executeUpdate needs at least one changed row. COALESCE
     * keeps the first read_at when a row is marked read again.
     */
    public static boolean markAsRead(int notificationId) {
        if (notificationId <= 0) {
            return false;
        }

        String sql = "UPDATE notifications SET is_read = 1, read_at = COALESCE(read_at, datetime('now','localtime')) "
                + "WHERE notification_id = ? AND is_deleted = 0";
        return executeUpdate(sql, notificationId);
    }

    /**
     * Uses the no-parameter executeUpdate, which reports true even when no row changed, so false
     * means only a missing connection or SQL error. The is_read = 0 filter leaves read_at of
     * already read rows untouched.
     */
    public static boolean markAllAsRead() {
        String sql = "UPDATE notifications SET is_read = 1, read_at = COALESCE(read_at, datetime('now','localtime')) "
                + "WHERE is_deleted = 0 AND is_read = 0";
        return executeUpdate(sql);
    }

    /**
     * Soft delete: the row stays, flagged is_deleted with a timestamp, and drops out of the count
     * and the list. The is_deleted = 0 condition makes a second delete of the same id return
     * false.
     */
    public static boolean deleteNotification(int notificationId) {
        if (notificationId <= 0) {
            return false;
        }

        String sql = "UPDATE notifications SET is_deleted = 1, deleted_at = datetime('now','localtime') "
                + "WHERE notification_id = ? AND is_deleted = 0";
        return executeUpdate(sql, notificationId);
    }

    /**
     * Soft-deletes every remaining row; returns true even when there was nothing to delete.
     */
    public static boolean deleteAllNotifications() {
        String sql = "UPDATE notifications SET is_deleted = 1, deleted_at = datetime('now','localtime') WHERE is_deleted = 0";
        return executeUpdate(sql);
    }

    /**
     * Binds notificationId as the only parameter and reports true only when at least one row
     * changed; connection and SQL failures give false.
     */
    private static boolean executeUpdate(String sql, int notificationId) {
        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                return false;
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, notificationId);
                return ps.executeUpdate() > 0;
            }
        } catch (SQLException ex) {
            System.out.println("NotificationService.executeUpdate: " + ex.getMessage());
            return false;
        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * The >= 0 test makes zero affected rows a success, so bulk updates on an empty or already
     * updated table still return true.
     */
    private static boolean executeUpdate(String sql) {
        Connection conn = null;
        try {
            conn = SqliteConnection.connect();
            if (conn == null) {
                return false;
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                return ps.executeUpdate() >= 0;
            }
        } catch (SQLException ex) {
            System.out.println("NotificationService.executeUpdate: " + ex.getMessage());
            return false;
        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * Runs on the caller's open connection and leaves closing it to the caller. Returns null when
     * no student_details row matches or its student_id is NULL; wasNull is needed because getInt
     * returns 0 for NULL.
     */
    private static Integer getStudentId(Connection conn, int studentDetailId) throws SQLException {
        String sql = "SELECT student_id FROM student_details WHERE id = ? LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, studentDetailId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int value = rs.getInt("student_id");
                    return rs.wasNull() ? null : value;
                }
            }
        }
        return null;
    }

    /**
     * getInt turns NULL into 0, so wasNull is checked right after it to return null instead.
     */
    private static Integer readNullableInt(ResultSet rs, String columnName) throws SQLException {
        int value = rs.getInt(columnName);
        return rs.wasNull() ? null : value;
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Close errors are swallowed so they cannot replace the result or exception of the try block.
     */
    private static void closeQuietly(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Immutable copy of one row from loadLatestNotifications; displayDate holds event_date or else
     * created_at, and studentName is empty rather than null when no student matched.
     */
    public static final class NotificationItem {
        private final int notificationId;
        private final int studentDetailId;
        private final Integer studentId;
        private final String notificationType;
        private final String title;
        private final String message;
        private final String sourceTable;
        private final Integer sourceId;
        private final boolean read;
        private final String createdAt;
        private final String readAt;
        private final String displayDate;
        private final String studentName;

        public NotificationItem(int notificationId,
                                int studentDetailId,
                                Integer studentId,
                                String notificationType,
                                String title,
                                String message,
                                String sourceTable,
                                Integer sourceId,
                                boolean read,
                                String createdAt,
                                String readAt,
                                String displayDate,
                                String studentName) {
            this.notificationId = notificationId;
            this.studentDetailId = studentDetailId;
            this.studentId = studentId;
            this.notificationType = notificationType;
            this.title = title;
            this.message = message;
            this.sourceTable = sourceTable;
            this.sourceId = sourceId;
            this.read = read;
            this.createdAt = createdAt;
            this.readAt = readAt;
            this.displayDate = displayDate;
            this.studentName = studentName;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public int getStudentDetailId() {
            return studentDetailId;
        }

        public Integer getStudentId() {
            return studentId;
        }

        public String getNotificationType() {
            return notificationType;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getSourceTable() {
            return sourceTable;
        }

        public Integer getSourceId() {
            return sourceId;
        }

        public boolean isRead() {
            return read;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getReadAt() {
            return readAt;
        }

        public String getDisplayDate() {
            return displayDate;
        }

        public String getStudentName() {
            return studentName;
        }
    }
}
