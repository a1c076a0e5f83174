/*
 * Unchecked, carrying a message and its cause for a failed audit log delete.
 */
package beldetia.license.audit;

public class AuditLogDeleteException extends RuntimeException {

    public AuditLogDeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
