/*
 * Builds the two audit repositories over one DataSource. Each DbHandler is bound to its own table,
 * then wrapped first in a plain database repository and then in the retrying one. The accessors
 * hand back those same instances on every call.
 */
package beldetia.license.audit.db;

import beldetia.license.audit.AuditLogStorage;
import beldetia.license.audit.LicenseUsageEntry;
import beldetia.license.audit.LicenseUsageRepository;
import beldetia.license.audit.UserDataEntry;
import beldetia.license.audit.UserDataRepository;

import javax.sql.DataSource;

/**
 * Audit log storage in the H2 database file under the user's dot directory. Both repositories
 * share one data source and retry while the database is locked.
 */
public class DatabaseAuditLogStorage implements AuditLogStorage {

    private final LicenseUsageRepository licenseUsageRepository;
    private final UserDataRepository userDataRepository;

    public DatabaseAuditLogStorage() {
        this(new H2FileDataSourceProvider().getDataSource());
    }

    /**
     * Package-private so code in this package can pass another data source. Both handlers get the
     * same one, so license usage and user data live in one database.
     */
    DatabaseAuditLogStorage(DataSource dataSource) {
        licenseUsageRepository = new DbLicenseUsageRepository(new LicenseUsageDbHandler(dataSource));
        userDataRepository = new DbUserDataRepository(new UserDataDbHandler(dataSource));
    }

    @Override
    public LicenseUsageRepository licenseUsages() {
        return licenseUsageRepository;
    }

    @Override
    public UserDataRepository userData() {
        return userDataRepository;
    }

    /**
     * Adds only the LicenseUsageRepository type to the generic retrying wrapper; all of its
     * behaviour comes from the superclass, and the user data class below follows the same pattern.
     */
    private static class DbLicenseUsageRepository extends AuditLogDatabaseRepositoryWithRetry<LicenseUsageEntry>
            implements LicenseUsageRepository {
        DbLicenseUsageRepository(DbHandler<LicenseUsageEntry> dbHandler) {
            super(new AuditLogDatabaseRepository<>(dbHandler));
        }
    }

    private static class DbUserDataRepository extends AuditLogDatabaseRepositoryWithRetry<UserDataEntry>
            implements UserDataRepository {
        DbUserDataRepository(DbHandler<UserDataEntry> dbHandler) {
            super(new AuditLogDatabaseRepository<>(dbHandler));
        }
    }
}
