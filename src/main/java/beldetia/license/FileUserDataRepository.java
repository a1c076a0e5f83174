/*
 * Maps user data entries to and from the "entry" object of audit log lines of kind userData, and
 * leaves saving, reading and deleting to the base class.
 */
package beldetia.license;

import beldetia.license.audit.UserDataEntry;
import beldetia.license.audit.UserDataRepository;

import java.time.LocalDateTime;

import org.json.JSONObject;

/**
 * User data entries in the audit log file.
 */
class FileUserDataRepository extends FileAuditLogRepository<UserDataEntry> implements UserDataRepository {

    FileUserDataRepository(TelemetryFileHandler fileHandler, JsonChecksumCalculator checksumCalculator) {
        super("userData", fileHandler, checksumCalculator);
    }

    @Override
    JSONObject toJson(UserDataEntry entry) {
        // createdDate is written in ISO form so that LocalDateTime.parse in fromJson can read it
        // back. A null licenseKey leaves the key out, and optString then returns null for it.
        return new JSONObject()
            .put("sessionId", entry.sessionId())
            .put("licenseKey", entry.licenseKey())
            .put("userData", entry.userData())
            .put("createdDate", entry.createdDate().toString());
    }

    @Override
    UserDataEntry fromJson(JSONObject json) {
        return new UserDataEntry(json.getString("sessionId"), json.optString("licenseKey", null),
            json.getJSONObject("userData"), LocalDateTime.parse(json.getString("createdDate")));
    }
}
