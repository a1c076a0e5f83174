package beldetia.license.audit.db;

import beldetia.license.audit.LicenseUsageEntry;

import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * The data column holds the hardware ids and the usage map, each product mapped to its
 * successCount and failCount. A null hardware id is left out of the JSON and read back as null.
 */
class LicenseUsageDbHandler extends AbstractDbHandler<LicenseUsageEntry> {

    LicenseUsageDbHandler(DataSource dataSource) {
        super(dataSource, "licenseUsage");
    }

    @Override
    String toJson(LicenseUsageEntry entry) {
        return new JSONObject()
                .put("hardwareIdV1", entry.hardwareIdV1())
                .put("hardwareIdV2", entry.hardwareIdV2())
                .put("usage", entry.usageJson())
                .toString();
    }

    @Override
    LicenseUsageEntry toEntry(String sessionId, String licenseKey, LocalDateTime createdDate, String json) {
        JSONObject data = new JSONObject(json);
        return new LicenseUsageEntry(sessionId, licenseKey, data.optString("hardwareIdV1", null),
                data.optString("hardwareIdV2", null), createdDate,
                LicenseUsageEntry.usageOf(data.getJSONObject("usage")));
    }
}
