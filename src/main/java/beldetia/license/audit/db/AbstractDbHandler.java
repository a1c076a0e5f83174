/*
 * Maps audit entries to rows of four columns and back, the last column holding JSON text from the
 * subclass. save inserts one row, and getAll runs a SELECT whose condition and parameters come
 * from a QueryBuilder. deleteMany removes rows by session id in one batch. Each connection comes
 * from getConnection and is closed by try-with-resources.
 */
package beldetia.license.audit.db;

import beldetia.license.audit.AuditLogEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Keeps entries in a table of sessionId, licenseKey, createdDate and the rest of the entry as JSON
 * text. Subclasses map their kind of entry to and from these columns. Every call opens its own
 * connection and creates the table when it is missing.
 */
abstract class AbstractDbHandler<T extends AuditLogEntry> implements DbHandler<T> {

    /**
     * Column order is relied on by save's placeholders and by getAll reading columns 1 to 4.
     */
    private static final String COLUMNS = "sessionId, licenseKey, createdDate, data";
    private final DataSource dataSource;
    /**
     * Concatenated into every SQL statement, so it must be a plain table name.
     */
    private final String table;

    AbstractDbHandler(DataSource dataSource, String table) {
        this.dataSource = dataSource;
        this.table = table;
    }

    abstract String toJson(T entry);

    abstract T toEntry(String sessionId, String licenseKey, LocalDateTime createdDate, String json);

    @Override
    public void save(T entry) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO " + table + " (" + COLUMNS + ") VALUES (?, ?, ?, ?)")) {
            statement.setString(1, entry.sessionId());
            statement.setString(2, entry.licenseKey());
            statement.setObject(3, entry.createdDate());
            statement.setString(4, toJson(entry));
            statement.executeUpdate();
        }
    }

    @Override
    public Iterable<T> getAll(QueryBuilder query) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT " + COLUMNS + " FROM " + table + query.getSql())) {
            List<Object> parameters = query.getParameters();
            for (int i = 0; i < parameters.size(); i++) {
                // JDBC parameters are numbered from 1, so list element i binds placeholder i + 1.
                statement.setObject(i + 1, parameters.get(i));
            }
            List<T> entries = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(toEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getObject(3, LocalDateTime.class), resultSet.getString(4)));
                }
            }
            // Fully read before returning, so callers iterate after the connection has closed.
            return entries;
        }
    }

    @Override
    public void deleteMany(Iterable<String> sessionIds) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + table + " WHERE sessionId = ?")) {
            // An empty iterable gives an empty batch, and executeBatch then changes nothing.
            for (String sessionId : sessionIds) {
                statement.setString(1, sessionId);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private Connection getConnection() throws SQLException {
        Connection connection = dataSource.getConnection();
        try (Statement statement = connection.createStatement()) {
            // Runs on every connection; IF NOT EXISTS makes it a no-op once the table is there.
            statement.execute("CREATE TABLE IF NOT EXISTS " + table
                    + " (sessionId VARCHAR, licenseKey VARCHAR, createdDate TIMESTAMP, data VARCHAR)");
        } catch (SQLException e) {
            // Closed here because the caller's try-with-resources has not received the connection
            // yet.
            connection.close();
            throw e;
        }
        return connection;
    }
}
