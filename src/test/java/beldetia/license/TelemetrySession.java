/*
 * Each invocation runs in its own JVM, so it is a fresh session of the library. "check" performs
 * license checks whose telemetry the library records, and any other first argument reads the
 * records back. The dump uses the database storage when the audit service provider offers one,
 * otherwise file repositories over the dot directory's audit log, and prints one line per entry in
 * the format TelemetrySessionTest matches.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;
import beldetia.license.audit.AuditLogStorage;
import beldetia.license.audit.AuditServiceProvider;
import beldetia.license.audit.LicenseUsageEntry;
import beldetia.license.audit.UserDataEntry;

import java.util.TreeMap;

/**
 * A program that embeds the library, run in a JVM of its own by TelemetrySessionTest.
 * "check": two license checks, one granted and one refused, then exit.
 * "dump": prints the audit log entries that carry a license key.
 */
public class TelemetrySession {

    public static void main(String[] args) {
        // args[0] must be present; without arguments the program ends with an exception.
        if (args[0].equals("check")) {
            LicenseManager.isLicensed(License.ALWAYS_GRANTED_SOFTWARE);
            LicenseManager.isLicensed(LicenseManager.MARVIN_BEANS);
            return;
        }
        TelemetryFileHandler file = new TelemetryFileHandler(DotfileUtil.getDotDir().getPath(), TelemetryPropertiesProvider.AUDIT_FILE_NAME);
        // An empty optional means no database storage is available, and the file repositories
        // below are used.
        AuditLogStorage storage = AuditServiceProvider.getInstance().getDatabaseAuditStorage().orElse(null);
        Iterable<UserDataEntry> userData = storage != null ? storage.userData().getOldestEntriesWithLicenseKey(10)
                : new FileUserDataRepository(file, new JsonKeyValueChecksumCalculator()).getOldestEntriesWithLicenseKey(10);
        Iterable<LicenseUsageEntry> usages = storage != null ? storage.licenseUsages().getOldestEntriesWithLicenseKey(10)
                : new FileLicenseUsageRepository("", file, new JsonKeyValueChecksumCalculator()).getOldestEntriesWithLicenseKey(10);
        userData.forEach(entry -> System.out.println("userData " + entry.sessionId() + " " + entry.licenseKey()));
        usages.forEach(entry -> {
            StringBuilder line = new StringBuilder("usage " + entry.sessionId());
            // TreeMap sorts products by name, so repeated dumps print identical text and a regular
            // expression can match the products in fixed order. Each product prints as
            // name=successes/failures.
            new TreeMap<>(entry.usage()).forEach((product, result) ->
                    line.append(' ').append(product).append('=').append(result.getSuccessCount()).append('/').append(result.getFailCount()));
            System.out.println(line);
        });
    }
}
