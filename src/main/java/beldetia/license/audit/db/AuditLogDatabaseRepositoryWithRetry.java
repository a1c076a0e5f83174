/*
 * Wraps another AuditLogRepository so that each operation is retried while it throws
 * AuditLogLockedException. Every method hands the delegate's method reference and argument to a
 * RetryRunner limited to retryCount attempts. When the runner gives up with a TimeoutException,
 * the failure is logged and rethrown as a new AuditLogLockedException whose message says the lock
 * is permanent. Exceptions of other types pass through the runner unchanged on the first failure.
 */
package beldetia.license.audit.db;

import beldetia.license.audit.AuditLogEntry;
import beldetia.license.audit.AuditLogLockedException;
import beldetia.license.audit.AuditLogRepository;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

class AuditLogDatabaseRepositoryWithRetry<T extends AuditLogEntry> implements AuditLogRepository<T> {

    private final AuditLogRepository<T> repository;
    final static int DEFAULT_RETRY_COUNT = 10;
    private final AuditLogLockedRetryRunner retryRunner;
    /**
     * This is the total number of calls allowed, not the number of extra retries: with the default
     * 10, the delegate is called at most ten times with a random pause after each locked failure,
     * and 0 fails at once without calling it.
     */
    private final int retryCount;

    private static final String AUDIT_LOG_LOCKED_ERROR_MESSAGE = "Audit log is permanently locked: access timeout reached.";
    private static final Logger logger = Logger.getLogger("cxl.license.telemetry");

    AuditLogDatabaseRepositoryWithRetry(AuditLogRepository<T> repository) {
        this(repository, new AuditLogLockedRetryRunner(), DEFAULT_RETRY_COUNT);
    }

    AuditLogDatabaseRepositoryWithRetry(AuditLogRepository<T> repository, AuditLogLockedRetryRunner retryRunner, int retryCount) {
        this.repository = repository;
        this.retryRunner = retryRunner;
        this.retryCount = retryCount;
    }

    @Override
    public void save(T entry) {
        try {
            // Resolves to the Consumer overload because save returns nothing.
            retryRunner.run(repository::save, entry, retryCount);
        } catch (TimeoutException e) {
            logger.log(Level.INFO, AUDIT_LOG_LOCKED_ERROR_MESSAGE, e);
            throw new AuditLogLockedException(AUDIT_LOG_LOCKED_ERROR_MESSAGE, e);
        }

    }

    @Override
    public Iterable<T> getOldestEntriesWithLicenseKey(final int count) {
        try {
            // Resolves to the Function overload, so the delegate's result is returned from
            // whichever attempt succeeds.
            return retryRunner.run(repository::getOldestEntriesWithLicenseKey, count, retryCount);
        } catch (TimeoutException e) {
            logger.log(Level.INFO, AUDIT_LOG_LOCKED_ERROR_MESSAGE, e);
            throw new AuditLogLockedException(AUDIT_LOG_LOCKED_ERROR_MESSAGE, e);
        }
    }

    @Override
    public void deleteMany(final Iterable<String> sessionIds) {
        try {
            retryRunner.run(repository::deleteMany, sessionIds, retryCount);
        } catch (TimeoutException e) {
            logger.log(Level.INFO, AUDIT_LOG_LOCKED_ERROR_MESSAGE, e);
            throw new AuditLogLockedException(AUDIT_LOG_LOCKED_ERROR_MESSAGE, e);
        }
    }

    /**
     * Fixes the retried exception type; because matching uses isInstance, subclasses of
     * AuditLogLockedException are retried too.
     */
    private static class AuditLogLockedRetryRunner extends RetryRunner {
        AuditLogLockedRetryRunner() {
            super(AuditLogLockedException.class);
        }
    }
}
