/*
 * Supplies telemetry settings. Timing, batch-size and file-name values are fixed constants, while
 * server, enablement and license key are read from the wrapped reader on each call. The factory
 * creates one random session id per instance and takes the audit directory from the dot directory
 * at creation, so both stay fixed for the instance's life.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.util.function.Supplier;

/* Applies sane default values to the telemetry properties */
class TelemetryPropertiesProvider implements TelemetryProperties {
    /**
     * Returned alone by getAuditFileName; the directory comes separately from getAuditFilePath.
     */
    final static String AUDIT_FILE_NAME = "audit.log";
    final static int CLIENT_TIMEOUT_SEC = 10;
    /**
     * Periods and delays are in milliseconds: 300000 ms is five minutes. The initial delays of
     * 50000, 100000 and 150000 ms (50 s, 100 s and 150 s) differ, so the three first runs fall at
     * different times.
     */
    final static int LICENSE_USAGE_COLLECT_PERIOD_MS = 300000;
    final static int LICENSE_USAGE_COLLECT_INITIAL_DELAY_MS = 100000;
    final static int LOCALE_USER_DATA_COLLECT_PERIOD_MS = 300000;
    final static int LOCALE_USER_DATA_COLLECT_INITIAL_DELAY_MS = 50000;
    final static int LOCALE_LICENSE_USAGE_COLLECT_PERIOD_MS = 300000;
    final static int LOCALE_LICENSE_USAGE_COLLECT_INITIAL_DELAY_MS = 150000;
    /**
     * Returned as the repository get limits: 5 user data entries and 10 license usage entries per
     * fetch.
     */
    private static final int USER_DATA_REPOSITORY_GET_LIMIT = 5;
    private static final int LICENSE_USAGE_REPOSITORY_GET_LIMIT = 10;
    private final String sessionId;
    private final String auditFilePath;
    private final TelemetryPropertiesReader telemetryPropertiesReader;

    /**
     * Rejects a null reader up front, so the delegating getters cannot hit a null field.
     */
    public static TelemetryPropertiesProvider of(TelemetryPropertiesReader telemetryPropertiesReader) {
        if (telemetryPropertiesReader == null) {
            throw new IllegalArgumentException("Telemetry properties reader can not be null.");
        }
        // A fresh id for each provider, so two providers in one process report different sessions.
        String sessionId = TelemetryUtil.getUUID();
        String auditFilePath = DotfileUtil.getDotDir().toString();
        return new TelemetryPropertiesProvider(
            sessionId,
            auditFilePath,
            telemetryPropertiesReader);

    }

    private TelemetryPropertiesProvider(
        String sessionId,
        String auditFilePath,
        TelemetryPropertiesReader telemetryPropertiesReader) {
        this.sessionId = sessionId;
        this.auditFilePath = auditFilePath;
        this.telemetryPropertiesReader = telemetryPropertiesReader;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int getRemoteClientTimeoutSec() {
        return CLIENT_TIMEOUT_SEC;
    }

    @Override
    public int getUserDataRepositoryGetLimit() {
        return USER_DATA_REPOSITORY_GET_LIMIT;
    }

    @Override
    public int getLicenseUsageRepositoryGetLimit() {
        return LICENSE_USAGE_REPOSITORY_GET_LIMIT;
    }

    @Override
    public int getLocaleUserDataCollectPeriodMs() {
        return LOCALE_USER_DATA_COLLECT_PERIOD_MS;
    }

    @Override
    public int getLocaleUserDataCollectInitialDelayMs() {
        return LOCALE_USER_DATA_COLLECT_INITIAL_DELAY_MS;
    }

    @Override
    public String getAuditFilePath() {
        return auditFilePath;
    }

    @Override
    public String getAuditFileName() {
        return AUDIT_FILE_NAME;
    }

    @Override
    public int getLicenseUsageCollectPeriodMs() {
        return LICENSE_USAGE_COLLECT_PERIOD_MS;
    }

    @Override
    public int getLicenseUsageCollectInitialDelayMs() {
        return LICENSE_USAGE_COLLECT_INITIAL_DELAY_MS;
    }

    @Override
    public int getLocaleLicenseUsageCollectPeriodMs() {
        return LOCALE_LICENSE_USAGE_COLLECT_PERIOD_MS;
    }

    @Override
    public int getLocaleLicenseUsageCollectInitialDelayMs() {
        return LOCALE_LICENSE_USAGE_COLLECT_INITIAL_DELAY_MS;
    }

    @Override
    public String getServer() {
        // Read from the reader on every call rather than stored here.
        return telemetryPropertiesReader.getServer();
    }

    @Override
    public boolean isTelemetryEnabled() {
        return telemetryPropertiesReader.isTelemetryEnabled();
    }

    @Override
    public Supplier<String> getLicenseKeyProvider() {
        return telemetryPropertiesReader.getLicenseKeyProvider();
    }

}
