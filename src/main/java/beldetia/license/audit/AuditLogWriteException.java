/*
 * Unchecked, carrying a message and its cause for a failed audit log write.
 */
package beldetia.license.audit;

public class AuditLogWriteException extends RuntimeException {

    public AuditLogWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
