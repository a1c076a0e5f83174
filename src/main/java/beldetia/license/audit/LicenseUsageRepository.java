/*
 * Repository type for license usage entries; adds nothing to AuditLogRepository.
 */
package beldetia.license.audit;

public interface LicenseUsageRepository extends AuditLogRepository<LicenseUsageEntry> {
}
