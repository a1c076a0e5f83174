/*
 * Builds the telemetry service from a TelemetryProperties bundle. The required values are checked
 * first. Then either an online service is returned, wired with a remote client, an audit storage
 * and scheduling executors, or, when telemetry is disabled, a service whose methods do nothing.
 * Audit storage comes from the shared AuditServiceProvider when it offers a database storage.
 * Otherwise it is a file-backed storage whose two repositories share one file handler and one
 * checksum calculator. A missing required value fails with IllegalArgumentException before any
 * client, storage or executor is created.
 */
package beldetia.license;

import beldetia.license.audit.AuditLogStorage;
import beldetia.license.audit.AuditServiceProvider;
import beldetia.license.audit.LicenseUsageRepository;
import beldetia.license.audit.UserDataRepository;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static factory logic; the private constructor keeps it from being instantiated.
 */
class TelemetryServiceFactory {
    /**
     * Every message here is logged at FINER, so none appear unless this logger is set to FINER or
     * a finer level.
     */
    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    private TelemetryServiceFactory() {
        // Private constructor to hide the implicit public one.
    }

    /**
     * Validation runs before the enabled flag is read, so even a disabled configuration needs a
     * server, license key provider, session id, audit file name and audit file path; otherwise it
     * throws instead of returning the do-nothing service.
     */
    static TelemetryService getTelemetryService(TelemetryProperties properties) {
        telemetryLogger.log(Level.FINER, "Create telemetry service.");
        validateProperties(properties);

        if (properties.isTelemetryEnabled()) {
            // The client is keyed by the same session id that is passed to the online service
            // below, so both report under one session.
            RemoteTelemetryClient client = new RemoteTelemetryClient(properties.getSessionId(), properties.getServer(),
                    properties.getRemoteClientTimeoutSec()
            );
            // Java evaluates arguments left to right, so the audit storage is resolved before
            // getExecutors starts a scheduler thread; the two get-limit values are passed through
            // unchecked.
            return new OnlineTelemetryService(properties.getLicenseKeyProvider(), properties.getSessionId(), client,
                    properties.getUserDataRepositoryGetLimit(), properties.getLicenseUsageRepositoryGetLimit(),
                    getRepository(properties), getExecutors(properties)
            );
        }

        telemetryLogger.log(Level.FINER, "Telemetry collecting is disabled.");
        // Returned when telemetry is disabled, so callers can use the same interface without
        // checking the flag.
        return new FakeTelemetryService();
    }


    /**
     * A database storage from the provider takes precedence. The file fallback is built inside
     * orElseGet, so no file handler or checksum calculator is created when a database storage
     * exists.
     */
    private static AuditLogStorage getRepository(TelemetryProperties properties) {
        Optional<AuditLogStorage> dbRepositories = AuditServiceProvider.getInstance().getDatabaseAuditStorage();
        if (dbRepositories.isPresent()) {
            telemetryLogger.log(Level.FINER, "Db repository for telemetry is present.");
        } else {
            telemetryLogger.log(Level.FINER, "Db repository for telemetry is not present, use file repositories.");
        }

        return dbRepositories.orElseGet(() -> new FileAuditLogStorage(
                properties.getSessionId(),
                new TelemetryFileHandler(properties.getAuditFilePath(), properties.getAuditFileName()),
                new JsonKeyValueChecksumCalculator()
        ));
    }


    /**
     * The checks run in a fixed order and only the first missing value is reported; a bundle
     * lacking both server and session id fails with the server message. Timeouts, limits and
     * periods are not checked here.
     */
    private static void validateProperties(TelemetryProperties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without properties.");
        } else if (properties.getServer() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without server.");
        } else if (properties.getLicenseKeyProvider() == null) {
            throw new IllegalArgumentException(
                    "Telemetry service cannot be created without license key provider function.");
        } else if (properties.getSessionId() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without session id");
        } else if (properties.getAuditFileName() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without audit file name.");
        } else if (properties.getAuditFilePath() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without audit file path.");
        }
    }


    /**
     * The wrapping lambda keeps the default factory's thread group and naming and changes only the
     * daemon flag.
     */
    private static ScheduledExecutorService getScheduledExecutorService() {
        ThreadFactory tf = Executors.defaultThreadFactory();

        // Thread that created internally by ScheduledThreadPoolExecutor's guaranteed to be non-daemon
        // so we have to create our own factory that creates daemon threads.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = tf.newThread(r);
            t.setDaemon(true);
            return t;
        });
    }


    /**
     * Each call creates a new single-thread scheduler. Further executors come on demand from
     * Executors.newSingleThreadExecutor, whose threads use the default non-daemon factory. The six
     * period and initial-delay values are passed as milliseconds without conversion.
     */
    private static TelemetryExecutors getExecutors(TelemetryProperties properties) {
        return new TelemetryExecutors.TelemetryExecutorsBuilder()
                .setSchedulerExecutorService(getScheduledExecutorService())
                .setExecutorServiceSupplier(Executors::newSingleThreadExecutor)
                .setLicenseUsagePeriodMs(properties.getLicenseUsageCollectPeriodMs())
                .setLicenseUsageInitialDelayMs(properties.getLicenseUsageCollectInitialDelayMs())
                .setLocaleUserDataPeriodMs(properties.getLocaleUserDataCollectPeriodMs())
                .setLocaleUserDataInitialDelayMs(properties.getLocaleUserDataCollectInitialDelayMs())
                .setLocaleLicenseUsagePeriodMs(properties.getLocaleLicenseUsageCollectPeriodMs())
                .setLocaleLicenseUsageInitialDelayMs(properties.getLocaleLicenseUsageCollectInitialDelayMs())
                .build();
    }


    /**
     * Adapts file-backed user-data and license-usage repositories to the AuditLogStorage
     * interface. Both repositories receive the same file handler and checksum calculator
     * instances; only the license-usage repository receives the session id.
     */
    private static class FileAuditLogStorage implements AuditLogStorage {
        private final FileUserDataRepository userDataRepository;
        private final FileLicenseUsageRepository licenseUsageRepository;


        public FileAuditLogStorage(
                String sessionId,
                TelemetryFileHandler fileHandler,
                JsonChecksumCalculator checksumCalculator
        ) {
            userDataRepository = new FileUserDataRepository(fileHandler, checksumCalculator);
            licenseUsageRepository = new FileLicenseUsageRepository(sessionId, fileHandler, checksumCalculator);
        }


        @Override
        public LicenseUsageRepository licenseUsages() {
            return licenseUsageRepository;
        }


        @Override
        public UserDataRepository userData() {
            return userDataRepository;
        }


        public String getName() {
            // For this nested class the name is
            // "beldetia.license.TelemetryServiceFactory.FileAuditLogStorage".
            return this.getClass().getCanonicalName();
        }
    }

    /**
     * Public no-op implementation: starting the service and registering a license check have no
     * effect.
     */
    public static class FakeTelemetryService implements TelemetryService {
        @Override
        public void startService() {

        }


        @Override
        public void registerLicenseUsageData(String product, boolean isSuccessCheck) {

        }
    }
}
