package beldetia.license.audit;

import java.time.LocalDateTime;

/**
 * An entry of the local audit log, kept per session.
 */
public interface AuditLogEntry {
    String sessionId();

    String licenseKey();

    LocalDateTime createdDate();
}
