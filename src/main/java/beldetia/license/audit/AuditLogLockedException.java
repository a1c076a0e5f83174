/*
 * Unchecked, carrying a message and its cause when the audit log is locked.
 */
package beldetia.license.audit;

public class AuditLogLockedException extends RuntimeException {

    public AuditLogLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
