package main;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One local SQLite file in the program's data folder (APPDATA, else the user's home). The tables
 * of /main/schema.sql are created, and its reference rows seeded, when the file is first opened.
 */
public class SqliteConnection {

    private static final String DB_FILE_NAME = "student-affairs.db";
    private static volatile String preparedPath;

    /**
     * Null when the folder or the file cannot be opened; the error is printed.
     */
    public static Connection connect() {
        try {
            Path folder = getAppDataFolder();
            Files.createDirectories(folder);
            Path dbFile = folder.resolve(DB_FILE_NAME);
            boolean needsSchema = !dbFile.toString().equals(preparedPath) || !Files.exists(dbFile);
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            if (needsSchema) {
                createSchema(conn);
                preparedPath = dbFile.toString();
            }
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Path getAppDataFolder() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Paths.get(appData, "AlwakeelPlus");
        }
        return Paths.get(System.getProperty("user.home"), ".alwakeelplus");
    }

    private static synchronized void createSchema(Connection conn) throws IOException, SQLException {
        String script;
        try (InputStream in = SqliteConnection.class.getResourceAsStream("/main/schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = conn.createStatement()) {
            for (String sql : script.replaceAll("--[^\\n]*", "").split(";")) {
                if (!sql.isBlank()) {
                    st.executeUpdate(sql);
                }
            }
        }
    }
}
