package beldetia.license;

import beldetia.license.audit.AuditLogDeleteException;
import beldetia.license.audit.AuditLogEntry;
import beldetia.license.audit.AuditLogReadException;
import beldetia.license.audit.AuditLogWriteException;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Entries of one kind in the shared audit log file, one JSON line each:
 * {"kind":..., "entry":{...}, "checksum":...}. Lines of other kinds are left as they are.
 */
abstract class FileAuditLogRepository<T extends AuditLogEntry> {
    private static final Logger logger = Logger.getLogger("cxl.license.telemetry");
    final TelemetryFileHandler fileHandler;
    private final JsonChecksumCalculator checksumCalculator;
    private final String kind;

    FileAuditLogRepository(String kind, TelemetryFileHandler fileHandler, JsonChecksumCalculator checksumCalculator) {
        this.kind = kind;
        this.fileHandler = fileHandler;
        this.checksumCalculator = checksumCalculator;
    }

    abstract JSONObject toJson(T entry);

    abstract T fromJson(JSONObject json);

    public void save(T entry) {
        try {
            fileHandler.appendLine(toLine(entry));
        } catch (IOException e) {
            throw new AuditLogWriteException("Failed to write to audit log", e);
        }
    }

    public Iterable<T> getOldestEntriesWithLicenseKey(int count) {
        try {
            return fileHandler.readLines().stream()
                .map(this::parse)
                .filter(entry -> entry != null && entry.licenseKey() != null)
                .sorted(Comparator.comparing(AuditLogEntry::createdDate))
                .limit(count)
                .toList();
        } catch (IOException e) {
            throw new AuditLogReadException("Failed to read from audit log", e);
        }
    }

    /**
     * Removes the lines of this kind of the given sessions, whether their checksum matches or not.
     */
    public void deleteMany(Iterable<String> sessionIds) {
        Set<String> ids = new HashSet<>();
        sessionIds.forEach(ids::add);
        try {
            fileHandler.update(lines -> lines.stream()
                .filter(line -> !ids.contains(sessionIdOf(line)))
                .toList());
        } catch (IOException e) {
            throw new AuditLogDeleteException("Failed to delete from audit log", e);
        }
    }

    String toLine(T entry) {
        JSONObject json = toJson(entry);
        return new JSONObject()
            .put("kind", kind)
            .put("entry", json)
            .put("checksum", checksumCalculator.calculate(json))
            .toString();
    }

    /**
     * The entry of a line of this kind, or null for other kinds and for lines that do not parse
     * or whose checksum does not match.
     */
    T parse(String line) {
        JSONObject json = lineOfKind(line);
        if (json == null) {
            return null;
        }
        try {
            JSONObject entry = json.getJSONObject("entry");
            if (json.getString("checksum").equals(checksumCalculator.calculate(entry))) {
                return fromJson(entry);
            }
        } catch (RuntimeException e) {
            // Skipped below like a checksum mismatch.
        }
        logger.log(Level.FINE, "Skipped an audit log line with a wrong checksum or content.");
        return null;
    }

    private String sessionIdOf(String line) {
        JSONObject json = lineOfKind(line);
        JSONObject entry = json == null ? null : json.optJSONObject("entry");
        return entry == null ? null : entry.optString("sessionId", null);
    }

    private JSONObject lineOfKind(String line) {
        try {
            JSONObject json = new JSONObject(line);
            return kind.equals(json.optString("kind")) ? json : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
