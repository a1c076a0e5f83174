/*
 * Settings of the telemetry: session id, remote client timeout in seconds, read limits for the
 * repositories, audit file location, and delays and periods in milliseconds for each collecting
 * task.
 */
package beldetia.license;

interface TelemetryProperties extends TelemetryPropertiesReader {

    String getSessionId();

    int getRemoteClientTimeoutSec();

    int getUserDataRepositoryGetLimit();

    int getLicenseUsageRepositoryGetLimit();

    int getLocaleUserDataCollectPeriodMs();

    int getLocaleUserDataCollectInitialDelayMs();

    String getAuditFilePath();

    String getAuditFileName();

    int getLicenseUsageCollectPeriodMs();

    int getLicenseUsageCollectInitialDelayMs();

    int getLocaleLicenseUsageCollectPeriodMs();

    int getLocaleLicenseUsageCollectInitialDelayMs();
}
