/*
 * Gives integration tests three helpers: a Jetty server that runs the webapp from a deployment
 * descriptor, a MariaDB test database built from the schema script and emptied on each reset, and
 * an HTTP client that keeps a session. resetDatabase has to run before sql, value or count,
 * because those connect straight to the database that resetDatabase creates. One Client instance
 * acts as one browser session: it stores the name=value part of a Set-Cookie header and sends it
 * with its later requests. Redirects are not followed; they show up in Answer.location.
 */
package com.privevik.cloud.paascommon;

import com.privevik.cloud.paascommon.utils.PropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test database (created from the shipped schema) and a small HTTP client that keeps its session.
 */
public class TestSupport {

    /**
     * Its port also decides where startMainWebApp listens.
     */
    public static final String BASE_URL = PropertiesUtils.getProperties().getProperty("serviceUrl");

    /**
     * Kept so that startMainWebApp starts the server at most once per JVM; nothing here stops it.
     */
    private static Server mainWebApp;

    /** Starts, once, the library as src/main/webapp/WEB-INF/web.xml declares it, at serviceUrl. */
    public static synchronized void startMainWebApp() throws Exception {
        // The null check sits inside a synchronized method, so concurrent callers still get a
        // single server.
        if (mainWebApp == null) {
            mainWebApp = startWebApp("src/main/webapp/WEB-INF/web.xml", "/", new URL(BASE_URL).getPort());
        }
    }

    /**
     * Resources always come from src/main/webapp; only the descriptor, context path and port vary
     * between callers.
     */
    public static Server startWebApp(String descriptor, String contextPath, int port) throws Exception {
        Server server = new Server(port);
        WebAppContext context = new WebAppContext("src/main/webapp", contextPath);
        context.setDescriptor(descriptor);
        // Parent-first class loading makes the webapp use the classes already on the test
        // classpath.
        context.setParentLoaderPriority(true);
        // server.start() then throws when the web application fails to deploy, so the test setup
        // fails instead of getting a server that only answers errors.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * No database name is in this URL, so the first connection can drop and create the test
     * database.
     */
    private static final String SERVER_URL = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "paas_common_test";
    /**
     * Set only after every schema statement has run; if one throws, the next call rebuilds from
     * scratch.
     */
    private static boolean created;

    /** Creates the test database from src/main/resources/paas_common_schema.sql once, then empties every table. */
    public static synchronized void resetDatabase() throws Exception {
        if (!created) {
            try (Connection connection = DriverManager.getConnection(SERVER_URL, "root", "");
                 Statement statement = connection.createStatement()) {
                statement.execute("DROP DATABASE IF EXISTS " + DATABASE);
                statement.execute("CREATE DATABASE " + DATABASE + " CHARACTER SET utf8mb4");
                statement.execute("USE " + DATABASE);
                String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/paas_common_schema.sql")),
                        StandardCharsets.UTF_8);
                // Statements are split where a ';' is followed by optional whitespace and a line
                // break, so a script with "CREATE TABLE a (...);\n\nCREATE TABLE b (...);" yields
                // two statements. A ';' inside a line stays in its chunk.
                for (String sql : schema.split(";\\s*\\n")) {
                    // Comment lines are stripped only for this emptiness test, so chunks holding
                    // nothing but comments or blank space are skipped. Executed chunks keep their
                    // comments.
                    if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            }
            created = true;
        }
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // The names are collected first because running TRUNCATE on the same Statement would
            // close the open ResultSet.
            List<String> tables = new ArrayList<>();
            // Filtering on BASE TABLE leaves views out of the truncation list. The first column
            // holds the table name.
            try (ResultSet rs = statement.executeQuery("SHOW FULL TABLES WHERE Table_type = 'BASE TABLE'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                statement.execute("TRUNCATE TABLE `" + table + "`");
            }
        }
    }

    /**
     * Each call opens a new connection in JDBC's default auto-commit mode, so every sql call
     * commits on its own.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(SERVER_URL + DATABASE, "root", "");
    }

    /** Runs an insert, update or delete; returns the generated key of an insert, or the row count. */
    public static long sql(String sql, Object... params) throws SQLException {
        // Parameters bind to the ? placeholders in order, starting at index 1.
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            int rows = statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // When the driver reports no generated key, the affected row count is returned
                // instead, so an UPDATE that changes two rows returns 2.
                return keys.next() ? keys.getLong(1) : rows;
            }
        }
    }

    /**
     * The first column of the first row, or null. UserMgrFilter answers before it commits, so this is a
     * locking read: it waits for the service's transaction to end.
     */
    public static Object value(String sql, Object... params) throws SQLException {
        // The appended clause means sql must be a plain SELECT with no trailing semicolon and no
        // locking clause of its own.
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql + " LOCK IN SHARE MODE")) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first column of the first row is read; an empty result gives null.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * The query's first column must be numeric, as with SELECT COUNT(*). The driver's Number is
     * widened to long.
     */
    public static long count(String sql, Object... params) throws SQLException {
        return ((Number) value(sql, params)).longValue();
    }

    /** An HTTP answer. */
    public static class Answer {
        /**
         * The HTTP status code, read before the body.
         */
        public int status;
        public String body;
        /**
         * Null when the answer has no Location header.
         */
        public String location;
    }

    /** A browser-like client: keeps the session cookie and does not follow redirects. */
    public static class Client {
        private final String base;
        /**
         * Null until the first Set-Cookie arrives. After that it holds only the cookie's
         * name=value pair.
         */
        String cookie;

        public Client() {
            this(BASE_URL);
        }

        public Client(String base) {
            this.base = base;
        }

        public Answer get(String path) throws IOException {
            return send("GET", path, null, null);
        }

        public Answer delete(String path) throws IOException {
            return send("DELETE", path, null, null);
        }

        public Answer postJson(String path, String json) throws IOException {
            return send("POST", path, json, "application/json;charset=UTF-8");
        }

        public Answer postForm(String path, String form) throws IOException {
            return send("POST", path, form, "application/x-www-form-urlencoded");
        }

        private Answer send(String method, String path, String body, String contentType) throws IOException {
            // The path is appended as is, so it must start with '/'.
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            // Turned off so that tests see the redirect status and its target, not the page behind
            // it.
            connection.setInstanceFollowRedirects(false);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                // Output has to be enabled before getOutputStream is called.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Closing the stream ends the request body. getResponseCode then reads the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Answer answer = new Answer();
            answer.status = connection.getResponseCode();
            answer.location = connection.getHeaderField("Location");
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Attributes after the first ';', such as Path, are dropped, and a later
                // Set-Cookie replaces the stored one.
                cookie = setCookie.split(";")[0];
            }
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead. That stream can be null when the answer has no body.
            InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            // The body is always decoded as UTF-8 and is the empty string when no stream was
            // available.
            answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return answer;
        }
    }
}
