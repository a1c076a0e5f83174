package beldetia.license.audit;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * The license checks of one session: product name to its success and fail counts.
 */
public record LicenseUsageEntry(String sessionId, String licenseKey, String hardwareIdV1, String hardwareIdV2,
                                LocalDateTime createdDate, Map<String, LicenseCheckResult> usage)
        implements AuditLogEntry {
}
