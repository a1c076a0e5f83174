/*
 * Exercises the file-backed audit repositories, which share one TelemetryFileHandler and one
 * checksum calculator, so user-data and license-usage entries become lines of the same audit.log.
 * The tests check that saves from the repository's own session merge into one line while other
 * sessions append. They also check that the oldest entries with a license key are chosen by age
 * and limit, that deletion touches only one kind of entry, and that a line edited after writing is
 * dropped on reading.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.license.audit.AuditLogEntry;
import beldetia.license.audit.LicenseCheckResult;
import beldetia.license.audit.LicenseUsageEntry;
import beldetia.license.audit.UserDataEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelemetryFileStoreTest {
    /**
     * Base time. Each helper offsets it by whole minutes, so the minute argument decides the age
     * order.
     */
    private static final LocalDateTime T0 = LocalDateTime.of(2024, 1, 1, 10, 0);

    @TempDir
    Path dir;
    private Path file;
    private FileUserDataRepository userData;
    private FileLicenseUsageRepository usage;

    @BeforeEach
    void setUp() {
        // A folder that does not exist yet, to be created on the first write.
        Path folder = dir.resolve(".beldetia");
        file = folder.resolve("audit.log");
        TelemetryFileHandler handler = new TelemetryFileHandler(folder.toString(), "audit.log");
        JsonChecksumCalculator checksum = new JsonKeyValueChecksumCalculator();
        userData = new FileUserDataRepository(handler, checksum);
        // "own" is the session id this usage repository treats as its current session. The first
        // test saves under that id and under another.
        usage = new FileLicenseUsageRepository("own", handler, checksum);
    }

    @Test
    void ownSessionSavesAreSummedInOneEntryAndOtherSessionsAppended() throws Exception {
        userData.save(user("u1", "key", 0));
        usage.save(usage("own", Map.of("A", new LicenseCheckResult(1, 0)), 1));
        usage.save(usage("own", Map.of("A", new LicenseCheckResult(2, 1), "B", new LicenseCheckResult(0, 1)), 2));
        usage.save(usage("other", Map.of("A", new LicenseCheckResult(5, 0)), 3));

        // Three lines: one user-data entry, one merged line for session own and one line for
        // session other. The second own save changed the existing line instead of adding one.
        assertEquals(3, Files.readAllLines(file).size());
        assertEquals(List.of("u1"), sessions(userData.getOldestEntriesWithLicenseKey(10)));
        List<LicenseUsageEntry> entries = list(usage.getOldestEntriesWithLicenseKey(10));
        assertEquals(List.of("own", "other"), sessions(entries));
        Map<String, LicenseCheckResult> own = entries.get(0).usage();
        // Merged counts are per-product sums. A gets 1+2 successes and 0+1 failures, and B,
        // present only in the second save, keeps 0 and 1.
        assertEquals(List.of(3, 1, 0, 1), List.of(own.get("A").getSuccessCount(), own.get("A").getFailCount(),
            own.get("B").getSuccessCount(), own.get("B").getFailCount()));
        assertEquals(5, entries.get(1).usage().get("A").getSuccessCount());
    }

    @Test
    void oldestEntriesSkipThoseWithoutKeyAndKeepLimitAndAgeOrder() {
        userData.save(user("s3", "key", 3));
        userData.save(user("s1", "key", 1));
        userData.save(user("s0", null, 0));
        userData.save(user("s2", "key", 2));

        // With limit 2 over four entries, s0 has no key and is skipped. Minutes 1, 2, 3 sort as
        // s1, s2, s3, whatever the save order, and the limit drops s3.
        assertEquals(List.of("s1", "s2"), sessions(userData.getOldestEntriesWithLicenseKey(2)));
    }

    @Test
    void deleteManyRemovesOnlyTheGivenSessionsOfItsKind() {
        userData.save(user("s1", "key", 1));
        userData.save(user("s2", "key", 2));
        usage.save(usage("s1", Map.of("A", new LicenseCheckResult(1, 0)), 1));

        // The usage repository also holds a session s1 entry, and only the user-data entry of s1
        // goes.
        userData.deleteMany(List.of("s1"));

        assertEquals(List.of("s2"), sessions(userData.getOldestEntriesWithLicenseKey(10)));
        assertEquals(List.of("s1"), sessions(usage.getOldestEntriesWithLicenseKey(10)));
    }

    @Test
    void tamperedLineIsSkippedOnReading() throws Exception {
        userData.save(user("s1", "key-1", 1));
        userData.save(user("s2", "key-2", 2));

        // Changes a stored value without updating its checksum, so reading drops that line and
        // keeps the intact s2 line.
        Files.writeString(file, Files.readString(file).replace("key-1", "key-X"));

        assertEquals(List.of("s2"), sessions(userData.getOldestEntriesWithLicenseKey(10)));
    }

    private static UserDataEntry user(String sessionId, String licenseKey, int minutes) {
        return new UserDataEntry(sessionId, licenseKey, new JSONObject().put("userName", "tester"),
            T0.plusMinutes(minutes));
    }

    private static LicenseUsageEntry usage(String sessionId, Map<String, LicenseCheckResult> counts, int minutes) {
        return new LicenseUsageEntry(sessionId, "key", "v1", "v2", T0.plusMinutes(minutes), counts);
    }

    private static <T> List<T> list(Iterable<T> entries) {
        // Sequential stream over whatever Iterable a repository returns, collected into a list.
        return StreamSupport.stream(entries.spliterator(), false).toList();
    }

    private static List<String> sessions(Iterable<? extends AuditLogEntry> entries) {
        return list(entries).stream().map(AuditLogEntry::sessionId).toList();
    }
}
