/*
 * Runs the H2-backed audit repositories against a file database in a temporary directory. One
 * group saves and reads user-data and license-usage entries through DatabaseAuditLogStorage. The
 * other holds an OS lock on the database file to see how AuditLogDatabaseRepository reports a
 * locked database, and whether the retrying wrapper gives up or succeeds depending on when the
 * lock is released. The wrapper is built by reflection because its constructor takes a private
 * runner type.
 */
package beldetia.license.audit.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.audit.AuditLogEntry;
import beldetia.license.audit.AuditLogLockedException;
import beldetia.license.audit.AuditLogRepository;
import beldetia.license.audit.LicenseCheckResult;
import beldetia.license.audit.LicenseUsageEntry;
import beldetia.license.audit.LicenseUsageRepository;
import beldetia.license.audit.UserDataEntry;
import beldetia.license.audit.UserDataRepository;

import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseAuditLogStorageTest {

    /**
     * Carries a sub-second part, so the round trip shows whether the created date keeps its
     * fraction.
     */
    private static final LocalDateTime T0 = LocalDateTime.of(2026, 1, 1, 12, 0, 0, 123_456_000);

    @TempDir
    Path dir;
    private JdbcDataSource dataSource;
    private DatabaseAuditLogStorage storage;

    @BeforeEach
    void setUp() {
        dataSource = new JdbcDataSource();
        // Each test gets its own file database, which H2 stores as audit_log.mv.db, the file the
        // locking tests open.
        dataSource.setURL("jdbc:h2:" + dir.resolve("audit_log"));
        dataSource.setUser("test");
        dataSource.setPassword("test");
        storage = new DatabaseAuditLogStorage(dataSource);
    }

    @Nested
    class SaveAndRead {

        @Test
        void userDataOldestEntriesWithKeyComeBackInAgeOrderUpToTheLimit() {
            UserDataRepository repository = storage.userData();
            repository.save(userData("newest", "key", T0.plusMinutes(2)));
            // Oldest by time but keyless, so it is excluded. Saving out of age order shows that
            // reading sorts by created date.
            repository.save(userData("no-key", null, T0.minusMinutes(1)));
            repository.save(userData("oldest", "key", T0));
            repository.save(userData("middle", "key", T0.plusMinutes(1)));

            List<UserDataEntry> entries = list(repository.getOldestEntriesWithLicenseKey(2));

            assertEquals(List.of("oldest", "middle"), sessionIds(entries));
            UserDataEntry oldest = entries.get(0);
            assertEquals("key", oldest.licenseKey());
            assertEquals(T0, oldest.createdDate());
            // similar compares JSON content rather than object identity.
            assertTrue(new JSONObject().put("os", "linux").similar(oldest.userData()));
        }

        @Test
        void licenseUsageOldestEntriesWithKeyComeBackInAgeOrderUpToTheLimit() {
            LicenseUsageRepository repository = storage.licenseUsages();
            repository.save(licenseUsage("newest", "key", T0.plusMinutes(2)));
            repository.save(licenseUsage("no-key", null, T0.minusMinutes(1)));
            repository.save(licenseUsage("oldest", "key", T0));
            // Null hardware ids and an empty usage map, to check that both come back as null and
            // empty.
            repository.save(new LicenseUsageEntry("middle", "key", null, null, T0.plusMinutes(1), Map.of()));

            List<LicenseUsageEntry> entries = list(repository.getOldestEntriesWithLicenseKey(2));

            assertEquals(List.of("oldest", "middle"), sessionIds(entries));
            LicenseUsageEntry oldest = entries.get(0);
            assertEquals("key", oldest.licenseKey());
            assertEquals(T0, oldest.createdDate());
            assertEquals("hw1", oldest.hardwareIdV1());
            assertEquals("hw2", oldest.hardwareIdV2());
            // Flattening to lists compares the counts without relying on how LicenseCheckResult
            // defines equality.
            assertEquals(Map.of("editor", List.of(3, 1), "viewer", List.of(0, 2)), counts(oldest.usage()));
            assertNull(entries.get(1).hardwareIdV1());
            assertEquals(Map.of(), entries.get(1).usage());
        }

        @Test
        void deleteManyRemovesOnlyTheGivenSessions() {
            LicenseUsageRepository repository = storage.licenseUsages();
            repository.save(licenseUsage("a", "key", T0));
            repository.save(licenseUsage("b", "key", T0.plusMinutes(1)));
            // Two entries share session b, and deleteMany removes both.
            repository.save(licenseUsage("b", "key", T0.plusMinutes(2)));
            repository.save(licenseUsage("c", "key", T0.plusMinutes(3)));

            repository.deleteMany(List.of("a", "b"));

            assertEquals(List.of("c"), sessionIds(list(repository.getOldestEntriesWithLicenseKey(10))));
        }
    }

    /**
     * The test holds a lock on the database file, as another process that has the database open
     * does, so H2 fails to open it with DATABASE_ALREADY_OPEN.
     */
    @Nested
    class LockedDatabase {

        private AuditLogDatabaseRepository<UserDataEntry> repository;

        @BeforeEach
        void createDatabase() {
            repository = new AuditLogDatabaseRepository<>(new UserDataDbHandler(dataSource));
            // Creates the database file before any lock is taken, since openDatabaseFile needs it
            // to exist.
            repository.save(userData("first", "key", T0));
        }

        @Test
        void lockIsReportedAsLockedAndAfterTheRetriesAsLockedTimeout() throws Exception {
            // The lock is held for the whole block and released by try-with-resources before the
            // final read.
            try (FileChannel channel = openDatabaseFile(); FileLock ignored = channel.lock()) {
                AuditLogLockedException locked = assertThrows(AuditLogLockedException.class,
                        () -> repository.getOldestEntriesWithLicenseKey(5));
                // The cause is H2's SQLException with the already-open code, wrapped as
                // AuditLogLockedException.
                assertEquals(ErrorCode.DATABASE_ALREADY_OPEN_1,
                        assertInstanceOf(SQLException.class, locked.getCause()).getErrorCode());

                // Two retries while the lock is still held: the wrapper gives up, and its
                // exception's cause is a TimeoutException.
                AuditLogRepository<UserDataEntry> withRetry = withRetry(repository, 2);
                AuditLogLockedException timedOut = assertThrows(AuditLogLockedException.class,
                        () -> withRetry.save(userData("second", "key", T0)));
                assertInstanceOf(TimeoutException.class, timedOut.getCause());
            }
            // After the lock is released the database opens again, and only "first" is present, so
            // the failed save stored nothing.
            assertEquals(List.of("first"), sessionIds(list(repository.getOldestEntriesWithLicenseKey(5))));
        }

        @Test
        void lockReleasedDuringTheRetriesLetsTheCallSucceed() throws Exception {
            FileChannel channel = openDatabaseFile();
            FileLock lock = channel.lock();
            // Releases the lock and closes the channel 300 ms later on another thread, while the
            // retrying save below is still waiting.
            CompletableFuture<Void> release = CompletableFuture.runAsync(() -> {
                try (channel) {
                    lock.release();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));

            // Twenty retries leave time for the delayed release, after which H2 can open the file
            // and the save completes.
            withRetry(repository, 20).save(userData("second", "key", T0.plusMinutes(1)));

            // join rethrows any failure of the release task.
            release.join();
            assertEquals(List.of("first", "second"), sessionIds(list(repository.getOldestEntriesWithLicenseKey(5))));
        }

        private FileChannel openDatabaseFile() throws Exception {
            // READ and WRITE, because FileChannel.lock takes an exclusive lock, which needs a
            // channel open for writing.
            return FileChannel.open(dir.resolve("audit_log.mv.db"), StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
    }

    /**
     * The constructor with a retry count takes the wrapper's private runner type, which only
     * reflection can create.
     */
    @SuppressWarnings("unchecked")
    private static <T extends AuditLogEntry> AuditLogRepository<T> withRetry(AuditLogRepository<T> repository,
            int retryCount) throws ReflectiveOperationException {
        // Picks the three-parameter constructor, taking repository, runner and retry count in the
        // order newInstance passes them below.
        Constructor<?> constructor = Arrays.stream(AuditLogDatabaseRepositoryWithRetry.class.getDeclaredConstructors())
                .filter(c -> c.getParameterCount() == 3)
                .findFirst()
                .orElseThrow();
        // The runner type is the constructor's second parameter, and its no-argument constructor
        // is made accessible to create one.
        Constructor<?> runner = constructor.getParameterTypes()[1].getDeclaredConstructor();
        runner.setAccessible(true);
        return (AuditLogRepository<T>) constructor.newInstance(repository, runner.newInstance(), retryCount);
    }

    private static UserDataEntry userData(String sessionId, String licenseKey, LocalDateTime createdDate) {
        return new UserDataEntry(sessionId, licenseKey, new JSONObject().put("os", "linux"), createdDate);
    }

    private static LicenseUsageEntry licenseUsage(String sessionId, String licenseKey, LocalDateTime createdDate) {
        return new LicenseUsageEntry(sessionId, licenseKey, "hw1", "hw2", createdDate,
                Map.of("editor", new LicenseCheckResult(3, 1), "viewer", new LicenseCheckResult(0, 2)));
    }

    private static Map<String, List<Integer>> counts(Map<String, LicenseCheckResult> usage) {
        Map<String, List<Integer>> counts = new HashMap<>();
        usage.forEach((product, result) -> counts.put(product, List.of(result.getSuccessCount(), result.getFailCount())));
        return counts;
    }

    private static <T> List<T> list(Iterable<T> entries) {
        List<T> list = new ArrayList<>();
        // Copies any Iterable a repository returns into a mutable list.
        entries.forEach(list::add);
        return list;
    }

    private static List<String> sessionIds(List<? extends AuditLogEntry> entries) {
        return entries.stream().map(AuditLogEntry::sessionId).toList();
    }
}
