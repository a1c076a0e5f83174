package beldetia.license.audit.db;

import beldetia.license.audit.AuditLogEntry;

import java.sql.SQLException;

/**
 * Stores audit log entries of one kind in a database table.
 */
interface DbHandler<T extends AuditLogEntry> {

    void save(T entry) throws SQLException;

    Iterable<T> getAll(QueryBuilder query) throws SQLException;

    /**
     * Removes every entry of the given sessions.
     */
    void deleteMany(Iterable<String> sessionIds) throws SQLException;
}
