/*
 * Minimal telemetry settings: server address, on/off switch and license key source.
 */
package beldetia.license;

import java.util.function.Supplier;

interface TelemetryPropertiesReader {

    String getServer();

    boolean isTelemetryEnabled();

    Supplier<String> getLicenseKeyProvider();
}
