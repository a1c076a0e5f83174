/*
 * User data of one session, held as JSON together with its license key and creation time.
 */
package beldetia.license.audit;

import java.time.LocalDateTime;

import org.json.JSONObject;

public record UserDataEntry(String sessionId, String licenseKey, JSONObject userData, LocalDateTime createdDate)
        implements AuditLogEntry {
}
