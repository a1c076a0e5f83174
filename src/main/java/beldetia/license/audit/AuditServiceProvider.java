package beldetia.license.audit;

import beldetia.license.audit.db.DatabaseAuditLogStorage;

import java.util.Optional;

/**
 * Chooses the audit log storage. H2 is an optional dependency: without it on the classpath no
 * database storage is offered and callers use the file store.
 */
public final class AuditServiceProvider {

    private static final AuditServiceProvider INSTANCE = new AuditServiceProvider();

    private AuditServiceProvider() {
    }

    public static AuditServiceProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a new storage. The H2 classes are loaded only when the driver is found.
     */
    public Optional<AuditLogStorage> getDatabaseAuditStorage() {
        if (!isH2Present()) {
            return Optional.empty();
        }
        return Optional.of(new DatabaseAuditLogStorage());
    }

    private static boolean isH2Present() {
        try {
            // Looked up without initializing, so the driver does not register itself here.
            Class.forName("org.h2.Driver", false, AuditServiceProvider.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
