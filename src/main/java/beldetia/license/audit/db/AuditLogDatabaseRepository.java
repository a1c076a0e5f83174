/*
 * Adapts a DbHandler to the AuditLogRepository contract by turning every failure into an audit-log
 * exception. An SQLException whose H2 error code means the database is already open or a lock wait
 * timed out becomes an AuditLogLockedException and is not logged, so a retrying wrapper can try
 * again. Any other failure is logged at INFO and wrapped in the read, write or delete exception
 * that matches the operation. Queries are described with a SqlQueryBuilder and handed to the
 * handler, which does the actual database work.
 */
package beldetia.license.audit.db;

import beldetia.license.audit.AuditLogDeleteException;
import beldetia.license.audit.AuditLogEntry;
import beldetia.license.audit.AuditLogLockedException;
import beldetia.license.audit.AuditLogReadException;
import beldetia.license.audit.AuditLogRepository;
import beldetia.license.audit.AuditLogWriteException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.api.ErrorCode;

class AuditLogDatabaseRepository<T extends AuditLogEntry> implements AuditLogRepository<T> {

    private static final String AUDIT_LOG_IS_LOCKED_MESSAGE = "Audit log is locked";
    private static final String FAILED_TO_READ_MESSAGE = "Failed to read from audit log";
    private static final String FAILED_TO_WRITE_MESSAGE = "Failed to write to audit log";
    private static final String FAILED_TO_DELETE_MESSAGE = "Failed to delete from audit log";
    /**
     * Does all storage work; this class only adds query building and exception translation around
     * it.
     */
    private final DbHandler<T> dbHandler;

    private static final Logger logger = Logger.getLogger("cxl.license.telemetry");

    protected AuditLogDatabaseRepository(DbHandler<T> dbHandler) {
        this.dbHandler = dbHandler;
    }

    @Override
    public void save(T entry) {
        try {
            dbHandler.save(entry);
        } catch (SQLException se) {
            // Lock errors are rethrown unlogged as AuditLogLockedException, the type the retry
            // wrapper in this package retries on; other SQL errors are logged with the entry's
            // session id first.
            if (isRetryTypeException(se)) {
                throw new AuditLogLockedException(AUDIT_LOG_IS_LOCKED_MESSAGE, se);
            } else {
                logger.log(Level.INFO, se, () -> "Failed to save audit log entry: " + entry.sessionId());
                throw new AuditLogWriteException(FAILED_TO_WRITE_MESSAGE, se);
            }

        } catch (Exception e) {
            // Any non-SQL exception from the handler, including unchecked ones, is logged and
            // wrapped the same way as a non-lock SQL failure.
            logger.log(Level.INFO, e, () -> "Failed to save audit log entry: " + entry.sessionId());
            throw new AuditLogWriteException(FAILED_TO_WRITE_MESSAGE, e);
        }
    }

    @Override
    public Iterable<T> getOldestEntriesWithLicenseKey(final int count) {
        try {
            // Selects only rows that have a license key, with the oldest createdDate first, capped
            // at count rows; for count 5 the handler gets a query for the five earliest keyed
            // entries.
            QueryBuilder query = new SqlQueryBuilder()
                    .where("licenseKey").is().not()._null()
                    .orderBy("createdDate").ascending()
                    .limit(count);
            return dbHandler.getAll(query);
        } catch (SQLException se) {
            if (isRetryTypeException(se)) {
                throw new AuditLogLockedException(AUDIT_LOG_IS_LOCKED_MESSAGE, se);
            } else {
                logger.log(Level.INFO, "Failed to get limited count of audit log entries", se);
                throw new AuditLogReadException(FAILED_TO_READ_MESSAGE, se);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Failed to get limited count of audit log entries", e);
            throw new AuditLogReadException(FAILED_TO_READ_MESSAGE, e);
        }
    }

    /**
     * Compares against H2's error codes for a database file already opened elsewhere and for a
     * lock wait that timed out; only these two are treated as lock conditions.
     */
    private static boolean isRetryTypeException(SQLException se) {
        return se.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1
                || se.getErrorCode() == ErrorCode.LOCK_TIMEOUT_1;
    }

    @Override
    public void deleteMany(final Iterable<String> sessionIds) {
        try {
            dbHandler.deleteMany(sessionIds);
        } catch (SQLException se) {
            if (isRetryTypeException(se)) {
                throw new AuditLogLockedException(AUDIT_LOG_IS_LOCKED_MESSAGE, se);
            } else {
                logger.log(Level.INFO, "Failed to delete audit log entries", se);
                throw new AuditLogDeleteException(FAILED_TO_DELETE_MESSAGE, se);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Failed to delete audit log entries", e);
            throw new AuditLogDeleteException(FAILED_TO_DELETE_MESSAGE, e);
        }
    }
}
