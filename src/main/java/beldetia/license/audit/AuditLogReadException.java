/*
 * Unchecked, carrying a message and its cause for a failed audit log read.
 */
package beldetia.license.audit;

public class AuditLogReadException extends RuntimeException {

    public AuditLogReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
