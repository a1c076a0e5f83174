/*
 * Gives the license usage and user data repositories of one audit log store.
 */
package beldetia.license.audit;

public interface AuditLogStorage {

    LicenseUsageRepository licenseUsages();

    UserDataRepository userData();
}
