package beldetia.license.audit;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The license checks of one session: product name to its success and fail counts.
 */
public record LicenseUsageEntry(String sessionId, String licenseKey, String hardwareIdV1, String hardwareIdV2,
                                LocalDateTime createdDate, Map<String, LicenseCheckResult> usage)
        implements AuditLogEntry {

    /**
     * The usage as JSON: each product to its successCount and failCount.
     */
    public JSONObject usageJson() {
        JSONObject json = new JSONObject();
        usage.forEach((product, result) -> json.put(product, new JSONObject()
                .put("successCount", result.getSuccessCount())
                .put("failCount", result.getFailCount())));
        return json;
    }

    /**
     * The usage read back from its usageJson().
     */
    public static Map<String, LicenseCheckResult> usageOf(JSONObject json) {
        Map<String, LicenseCheckResult> usage = new HashMap<>();
        for (String product : json.keySet()) {
            JSONObject counts = json.getJSONObject(product);
            usage.put(product, new LicenseCheckResult(counts.getInt("successCount"), counts.getInt("failCount")));
        }
        return usage;
    }
}
