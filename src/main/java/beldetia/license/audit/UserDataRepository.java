/*
 * Repository type for user data entries; adds nothing to AuditLogRepository.
 */
package beldetia.license.audit;

public interface UserDataRepository extends AuditLogRepository<UserDataEntry> {
}
