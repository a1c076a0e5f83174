/*
 * Declares a single source of the JDBC DataSource for audit storage.
 */
package beldetia.license.audit.db;

import javax.sql.DataSource;

interface DataSourceProvider {

    DataSource getDataSource();
}
