package beldetia.license.audit;

/**
 * Local store of audit log entries of one kind.
 */
public interface AuditLogRepository<T extends AuditLogEntry> {

    void save(T entry);

    /**
     * At most count entries that carry a license key, oldest first.
     */
    Iterable<T> getOldestEntriesWithLicenseKey(int count);

    /**
     * Removes the entries of the given sessions.
     */
    void deleteMany(Iterable<String> sessionIds);
}
