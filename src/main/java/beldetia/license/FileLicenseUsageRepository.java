/*
 * Keeps license usage entries in the shared audit log in the line format of the base class, but
 * for the session it was built with it keeps one running line instead of appending. A save for
 * that session passes every line through fileHandler.update. The first valid line of the session
 * is replaced by the merged entry, and the entry is added at the end when no such line exists.
 * Entries of other sessions take the base append path, and reading and deleting come unchanged
 * from the base class.
 */
package beldetia.license;

import beldetia.license.audit.AuditLogWriteException;
import beldetia.license.audit.LicenseCheckResult;
import beldetia.license.audit.LicenseUsageEntry;
import beldetia.license.audit.LicenseUsageRepository;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * License usage entries in the audit log file. The own session keeps a single entry, into which
 * each save adds its counts; saves of other sessions are appended.
 */
class FileLicenseUsageRepository extends FileAuditLogRepository<LicenseUsageEntry> implements LicenseUsageRepository {
    /**
     * The session whose usage is merged into one line; entries with any other session id are
     * appended.
     */
    private final String sessionId;

    FileLicenseUsageRepository(String sessionId, TelemetryFileHandler fileHandler,
                               JsonChecksumCalculator checksumCalculator) {
        super("licenseUsage", fileHandler, checksumCalculator);
        this.sessionId = sessionId;
    }

    @Override
    public void save(LicenseUsageEntry entry) {
        if (!sessionId.equals(entry.sessionId())) {
            super.save(entry);
            return;
        }
        try {
            fileHandler.update(lines -> {
                List<String> result = new ArrayList<>();
                boolean merged = false;
                for (String line : lines) {
                    // After the first merge, later lines are no longer parsed, so any other line
                    // of this session is copied unchanged. Lines of other kinds, or with a wrong
                    // checksum, parse to null and are copied as they are.
                    LicenseUsageEntry stored = merged ? null : parse(line);
                    if (stored != null && sessionId.equals(stored.sessionId())) {
                        result.add(toLine(merge(stored, entry)));
                        merged = true;
                    } else {
                        result.add(line);
                    }
                }
                // No valid line of this session was found, for example on the first save or when
                // its stored line fails the checksum, so the entry is added as a new line.
                if (!merged) {
                    result.add(toLine(entry));
                }
                return result;
            });
        } catch (IOException e) {
            throw new AuditLogWriteException("Failed to write to audit log", e);
        }
    }

    /**
     * Sums the counts per product. The stored creation date stays, the rest is taken from the
     * new entry.
     */
    private static LicenseUsageEntry merge(LicenseUsageEntry stored, LicenseUsageEntry entry) {
        Map<String, LicenseCheckResult> usage = new HashMap<>(stored.usage());
        // Products found in only one entry keep their result; shared ones are summed. Stored {A: 2
        // ok, 1 fail} and new {A: 1 ok, B: 3 fail} give {A: 3 ok, 1 fail; B: 0 ok, 3 fail}.
        entry.usage().forEach((product, result) -> usage.merge(product, result, (a, b) ->
            new LicenseCheckResult(a.getSuccessCount() + b.getSuccessCount(), a.getFailCount() + b.getFailCount())));
        return new LicenseUsageEntry(entry.sessionId(), entry.licenseKey(), entry.hardwareIdV1(),
            entry.hardwareIdV2(), stored.createdDate(), usage);
    }

    @Override
    JSONObject toJson(LicenseUsageEntry entry) {
        return TelemetryJsonUtil.getJsonObject(entry);
    }

    @Override
    LicenseUsageEntry fromJson(JSONObject json) {
        // A missing licenseKey or hardware id comes back as null. A missing sessionId, createdDate
        // or usage throws, and parse then skips the line.
        return new LicenseUsageEntry(json.getString("sessionId"), json.optString("licenseKey", null),
            json.optString("hardwareIdV1", null), json.optString("hardwareIdV2", null),
            LocalDateTime.parse(json.getString("createdDate")), LicenseUsageEntry.usageOf(json.getJSONObject("usage")));
    }
}
