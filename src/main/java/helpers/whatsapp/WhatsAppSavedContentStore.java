/*
 * Keeps saved text and files in one SQLite table, with at most one row per page key and content
 * type. Chosen files are copied into a managed directory resolved once from the working directory.
 * Each public method first calls initialize(), and each database step opens its own connection, so
 * a sequence such as load, copy, upsert and delete old file is not one transaction. Reads drop
 * rows whose file has gone, and cleanupGeneralOrphanFiles removes stored files no row points to.
 * Files are only ever deleted inside the managed directory.
 */
package helpers.whatsapp;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import main.SqliteConnection;

/**
 * Persistence for saved WhatsApp text and file content.
 */
public final class WhatsAppSavedContentStore {

    private static final String TABLE = "whatsapp_saved";
    private static final String PAGE_ATTENDANCE = "ATTENDANCE";
    private static final String PAGE_GENERAL = "GENERAL";
    private static final String TYPE_TEXT = "TEXT";
    /**
     * Key of the GENERAL row whose text_content records which content type is chosen. It sits
     * beside that page's TEXT and file rows.
     */
    private static final String TYPE_ACTIVE_GENERAL = "ACTIVE_TYPE";
    /**
     * Resolved once at class load, against the working directory at that moment. isManagedPath
     * compares every candidate against it.
     */
    private static final Path GENERAL_FILES_ROOT = Paths.get("whatsapp_files").toAbsolutePath().normalize();

    private WhatsAppSavedContentStore() {
    }

    public static void initialize() throws SQLException {
        // upsert's ON CONFLICT clause relies on the UNIQUE pair. IF NOT EXISTS makes the repeated
        // calls from every public method harmless.
        final String sql = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "page_key TEXT NOT NULL,"
                + "content_type TEXT NOT NULL,"
                + "text_content TEXT,"
                + "file_path TEXT,"
                + "file_name TEXT,"
                + "mime_type TEXT,"
                + "file_size INTEGER NOT NULL DEFAULT 0,"
                + "updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "UNIQUE(page_key, content_type))";
        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new SQLException("تعذر الاتصال بقاعدة البيانات.");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.executeUpdate();
            }
        }
    }

    public static String loadAttendanceText() throws SQLException {
        initialize();
        SavedContent saved = load(PAGE_ATTENDANCE, TYPE_TEXT);
        // A missing row and a row with null text both read as an empty string.
        return saved == null || saved.textContent == null ? "" : saved.textContent;
    }

    public static void saveAttendanceText(String text) throws SQLException {
        initialize();
        String value = text == null ? "" : text;
        // Blank or null text removes the row instead of storing it, so a later load returns "" in
        // both cases.
        if (value.isBlank()) {
            deleteRow(PAGE_ATTENDANCE, TYPE_TEXT);
            return;
        }
        upsert(PAGE_ATTENDANCE, TYPE_TEXT, value, null, null, null, 0L);
    }

    public static String loadGeneralText() throws SQLException {
        initialize();
        SavedContent saved = load(PAGE_GENERAL, TYPE_TEXT);
        return saved == null || saved.textContent == null ? "" : saved.textContent;
    }

    public static void saveGeneralText(String text) throws SQLException {
        initialize();
        String value = text == null ? "" : text;
        if (value.isBlank()) {
            deleteRow(PAGE_GENERAL, TYPE_TEXT);
            return;
        }
        upsert(PAGE_GENERAL, TYPE_TEXT, value, null, null, null, 0L);
    }

    public static String loadGeneralActiveType() throws SQLException {
        initialize();
        SavedContent saved = load(PAGE_GENERAL, TYPE_ACTIVE_GENERAL);
        return saved == null || saved.textContent == null ? "" : saved.textContent;
    }

    public static void saveGeneralActiveType(String contentType) throws SQLException {
        initialize();
        String value = contentType == null ? "" : contentType.trim().toUpperCase(Locale.ROOT);
        // Input is trimmed and upper-cased, so " image " is stored as IMAGE. Null, "" or an
        // unknown value such as "gif" falls back to TEXT instead of failing.
        if (!value.matches("TEXT|IMAGE|VIDEO|PDF|WORD")) {
            value = TYPE_TEXT;
        }
        upsert(PAGE_GENERAL, TYPE_ACTIVE_GENERAL, value, null, null, null, 0L);
    }

    public static File loadGeneralFile(String contentType) throws SQLException {
        initialize();
        // normalizeFileType throws for TEXT and for unknown types before any lookup happens.
        String type = normalizeFileType(contentType);
        SavedContent saved = load(PAGE_GENERAL, type);
        if (saved == null || saved.filePath == null || saved.filePath.isBlank()) {
            return null;
        }
        final Path path;
        // A stored path that can't be parsed, or that no longer names a regular file, deletes the
        // row and returns null, so a stale entry clears itself on the next read.
        try {
            path = Paths.get(saved.filePath).toAbsolutePath().normalize();
        } catch (Exception ex) {
            deleteRow(PAGE_GENERAL, type);
            return null;
        }
        if (!Files.isRegularFile(path)) {
            deleteRow(PAGE_GENERAL, type);
            return null;
        }
        return path.toFile();
    }

    public static String loadGeneralFileName(String contentType) throws SQLException {
        initialize();
        SavedContent saved = load(PAGE_GENERAL, normalizeFileType(contentType));
        return saved == null || saved.fileName == null ? "" : saved.fileName;
    }

    public static File saveGeneralFile(String contentType, File sourceFile) throws SQLException, IOException {
        initialize();
        String type = normalizeFileType(contentType);
        // A null source means clear: both the row and its managed copy are removed.
        if (sourceFile == null) {
            deleteGeneralFile(type);
            return null;
        }
        Path source = sourceFile.toPath().toAbsolutePath().normalize();
        if (!Files.isRegularFile(source)) {
            throw new IOException("الملف المحدد غير موجود أو لم يعد صالحًا.");
        }

        SavedContent old = load(PAGE_GENERAL, type);
        Path oldPath = pathOf(old == null ? null : old.filePath);
        // When the chosen file already is this type's managed copy, there is nothing to copy, so
        // only the row's metadata is refreshed. The stored name is kept unless it was blank.
        if (oldPath != null && Files.isRegularFile(oldPath) && samePath(source, oldPath) && isManagedPath(oldPath)) {
            upsert(
                    PAGE_GENERAL,
                    type,
                    null,
                    oldPath.toString(),
                    old.fileName == null || old.fileName.isBlank() ? source.getFileName().toString() : old.fileName,
                    detectMimeType(source, type),
                    Files.size(source)
            );
            return oldPath.toFile();
        }

        String extension = safeExtension(source.getFileName().toString());
        // New copies are named from the lower-cased type, a random UUID and the sanitised
        // extension. For example, IMAGE with "Photo.JPG" becomes image_<uuid>.jpg, first written
        // as image_<uuid>.jpg.part.
        String base = type.toLowerCase(Locale.ROOT) + "_" + UUID.randomUUID();
        Path finalPath = GENERAL_FILES_ROOT.resolve(base + extension).normalize();
        Path tempPath = GENERAL_FILES_ROOT.resolve(base + extension + ".part").normalize();
        // Checks that both names resolve inside the managed directory before anything is written.
        if (!isManagedPath(finalPath) || !isManagedPath(tempPath)) {
            throw new IOException("تعذر إنشاء مسار آمن لحفظ ملف واتساب.");
        }

        try {
            Files.createDirectories(GENERAL_FILES_ROOT);
            // Copying under the .part name and then renaming means the final name only appears
            // once the copy is complete.
            Files.copy(source, tempPath, StandardCopyOption.REPLACE_EXISTING);
            moveCompletedFile(tempPath, finalPath);
            try {
                upsert(
                        PAGE_GENERAL,
                        type,
                        null,
                        finalPath.toString(),
                        source.getFileName().toString(),
                        detectMimeType(finalPath, type),
                        Files.size(finalPath)
                );
            } catch (SQLException ex) {
                // If the row can't be written, the new copy is removed so nothing unreferenced is
                // left. The old row and file stay as they were.
                deleteQuietly(finalPath);
                throw ex;
            }
            // The previous copy is deleted only after the row points at the new one, and only if
            // it lies in the managed directory. A file outside it that a row referenced is never
            // removed.
            if (oldPath != null && !samePath(oldPath, finalPath)) {
                deleteManagedQuietly(oldPath);
            }
            return finalPath.toFile();
        } catch (IOException | SQLException ex) {
            // After a successful move the .part file no longer exists and this does nothing. It
            // matters when the copy or the move failed.
            deleteQuietly(tempPath);
            throw ex;
        }
    }

    public static void deleteGeneralFile(String contentType) throws SQLException {
        initialize();
        String type = normalizeFileType(contentType);
        SavedContent old = load(PAGE_GENERAL, type);
        Path oldPath = pathOf(old == null ? null : old.filePath);
        // The row goes first, so a failed file delete leaves at most an orphan that
        // cleanupGeneralOrphanFiles can remove later.
        deleteRow(PAGE_GENERAL, type);
        if (oldPath != null) {
            deleteManagedQuietly(oldPath);
        }
    }

    public static void cleanupGeneralOrphanFiles() throws SQLException, IOException {
        initialize();
        if (!Files.isDirectory(GENERAL_FILES_ROOT)) {
            return;
        }
        Set<Path> referenced = new HashSet<>();
        // Reads every GENERAL row except TEXT. The active-type row has no file_path, so the
        // blank-path filter leaves only file rows.
        String sql = "SELECT file_path FROM " + TABLE + " WHERE page_key=? AND content_type<>? AND file_path IS NOT NULL AND TRIM(file_path)<>''";
        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new SQLException("تعذر الاتصال بقاعدة البيانات.");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, PAGE_GENERAL);
                statement.setString(2, TYPE_TEXT);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        Path path = pathOf(rs.getString("file_path"));
                        // Paths are normalized to absolute form so they compare equal to the
                        // listed candidates below.
                        if (path != null && isManagedPath(path)) {
                            referenced.add(path);
                        }
                    }
                }
            }
        }
        // Files.list is not recursive, so only direct children are examined. Any regular file no
        // row points to, such as a leftover .part copy, is deleted, and failures are ignored.
        try (Stream<Path> stream = Files.list(GENERAL_FILES_ROOT)) {
            stream.filter(Files::isRegularFile)
                    .filter(candidate -> !referenced.contains(candidate.toAbsolutePath().normalize()))
                    .forEach(WhatsAppSavedContentStore::deleteQuietly);
        }
    }

    public static Path getGeneralFilesRoot() {
        return GENERAL_FILES_ROOT;
    }

    /**
     * Returns null when no row matches. A NULL file_size reads as 0 through getLong.
     */
    private static SavedContent load(String pageKey, String contentType) throws SQLException {
        String sql = "SELECT text_content, file_path, file_name, mime_type, file_size FROM " + TABLE
                + " WHERE page_key=? AND content_type=? LIMIT 1";
        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new SQLException("تعذر الاتصال بقاعدة البيانات.");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, pageKey);
                statement.setString(2, contentType);
                try (ResultSet rs = statement.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    return new SavedContent(
                            rs.getString("text_content"),
                            rs.getString("file_path"),
                            rs.getString("file_name"),
                            rs.getString("mime_type"),
                            rs.getLong("file_size")
                    );
                }
            }
        }
    }

    private static void upsert(
            String pageKey,
            String contentType,
            String textContent,
            String filePath,
            String fileName,
            String mimeType,
            long fileSize
    ) throws SQLException {
        // Inserts a new row, or overwrites every content column of the row with the same page key
        // and content type. Fields passed as null are therefore cleared rather than kept, and
        // updated_at is refreshed.
        String sql = "INSERT INTO " + TABLE
                + " (page_key, content_type, text_content, file_path, file_name, mime_type, file_size, updated_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)"
                + " ON CONFLICT(page_key, content_type) DO UPDATE SET"
                + " text_content=excluded.text_content,"
                + " file_path=excluded.file_path,"
                + " file_name=excluded.file_name,"
                + " mime_type=excluded.mime_type,"
                + " file_size=excluded.file_size,"
                + " updated_at=CURRENT_TIMESTAMP";
        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new SQLException("تعذر الاتصال بقاعدة البيانات.");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, pageKey);
                statement.setString(2, contentType);
                statement.setString(3, textContent);
                statement.setString(4, filePath);
                statement.setString(5, fileName);
                statement.setString(6, mimeType);
                // Negative sizes are stored as 0.
                statement.setLong(7, Math.max(0L, fileSize));
                statement.executeUpdate();
            }
        }
    }

    private static void deleteRow(String pageKey, String contentType) throws SQLException {
        String sql = "DELETE FROM " + TABLE + " WHERE page_key=? AND content_type=?";
        try (Connection connection = SqliteConnection.connect()) {
            if (connection == null) {
                throw new SQLException("تعذر الاتصال بقاعدة البيانات.");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, pageKey);
                statement.setString(2, contentType);
                statement.executeUpdate();
            }
        }
    }

    /**
     * Accepts only the four file types, ignoring case and surrounding whitespace. TEXT and
     * anything else throw IllegalArgumentException, which keeps the file methods away from text
     * rows.
     */
    private static String normalizeFileType(String contentType) {
        String type = contentType == null ? "" : contentType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "IMAGE", "VIDEO", "PDF", "WORD" -> {
                return type;
            }
            default -> throw new IllegalArgumentException("نوع ملف واتساب غير مدعوم: " + contentType);
        }
    }

    private static void moveCompletedFile(Path tempPath, Path finalPath) throws IOException {
        try {
            // Tries an atomic rename first. On a file system that can't do one, it falls back to a
            // plain replacing move.
            Files.move(tempPath, finalPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tempPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String safeExtension(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 (a name like ".env") or at the end ("name.") gives no extension.
        if (dot <= 0 || dot >= name.length() - 1) {
            return "";
        }
        String ext = name.substring(dot).toLowerCase(Locale.ROOT);
        // Keeps only a dot followed by 1 to 10 lower-case letters or digits. "a.tar.GZ" gives
        // ".gz", while "x.jp g" gives "".
        return ext.matches("\\.[a-z0-9]{1,10}") ? ext : "";
    }

    private static String detectMimeType(Path path, String type) {
        try {
            // The platform probe wins when it returns something. Otherwise the type decides, and
            // WORD gets the generic binary type.
            String detected = Files.probeContentType(path);
            if (detected != null && !detected.isBlank()) {
                return detected;
            }
        } catch (IOException ignored) {
        }
        return switch (type) {
            case "IMAGE" -> "image/*";
            case "VIDEO" -> "video/*";
            case "PDF" -> "application/pdf";
            case "WORD" -> "application/octet-stream";
            default -> "application/octet-stream";
        };
    }

    private static Path pathOf(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Text that can't be parsed yields null instead of an exception, so callers treat it
            // like a missing path.
            return Paths.get(value).toAbsolutePath().normalize();
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean samePath(Path first, Path second) {
        if (first == null || second == null) {
            return false;
        }
        Path a = first.toAbsolutePath().normalize();
        Path b = second.toAbsolutePath().normalize();
        // Equal normalized paths match without touching the disk. Otherwise isSameFile, tried only
        // when both paths exist, catches two spellings of one file, and an I/O error counts as
        // different.
        if (a.equals(b)) {
            return true;
        }
        try {
            return Files.exists(a) && Files.exists(b) && Files.isSameFile(a, b);
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean isManagedPath(Path path) {
        // Path.startsWith compares whole name elements, so a sibling such as whatsapp_files2 is
        // not inside the root, while the root itself counts.
        return path != null && path.toAbsolutePath().normalize().startsWith(GENERAL_FILES_ROOT);
    }

    private static void deleteManagedQuietly(Path path) {
        if (isManagedPath(path)) {
            deleteQuietly(path);
        }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    private static final class SavedContent {
        private final String textContent;
        private final String filePath;
        private final String fileName;
        private final String mimeType;
        private final long fileSize;

        private SavedContent(String textContent, String filePath, String fileName, String mimeType, long fileSize) {
            this.textContent = textContent;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
        }
    }
}
