/*
 * Builds the DataSource for an embedded H2 file database that holds the audit log, stored in an
 * audit subdirectory of the directory returned by DotfileUtil.getDotDir(). Each call creates a new
 * JdbcDataSource configured with that URL, the user sa and a password computed once at class load.
 */
package beldetia.license.audit.db;

import beldetia.common.util.DotfileUtil;

import java.io.File;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

class H2FileDataSourceProvider implements DataSourceProvider {

    /**
     * Computed once when the class initializes, so every DataSource gets the same value.
     */
    private static final String SECRET = createSecret();

    // derives the database password from a fixed scrambling sequence instead of storing it as text
    private static String createSecret() {
        StringBuilder sb = new StringBuilder();
        int[] y = {63, 48, 49, 50, 51, 36, 95, 52, 53, 54, 55, 56, 57, 33};

        long p = 39L;
        // Runs 30 times; each pass appends one letter, lowercase when q is divisible by i and
        // uppercase otherwise, plus one character from y when p is even.
        for (int i = 1; i < 31; i++) {
            p += (337 * i * i * i + 11L);
            long q = p % 26L;
            sb.append(q % i == 0 ? (char) (q + 97) : (char) (q + 65)).append(p % 2 == 0 ? (char) y[i % y.length] : "");
        }
        return sb.toString();
    }

    @Override
    public DataSource getDataSource() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(getUrl());
        dataSource.setUser(getUser());
        dataSource.setPassword(getPassword());
        return dataSource;
    }

    private static String getUrl() {
        // H2 treats this path as a file database named audit_log inside that directory.
        return "jdbc:h2:" + getWorkDir() + "/audit_log";
    }

    private static File getWorkDir() {
        File cxnHome = new File(DotfileUtil.getDotDir().getAbsolutePath());
        return new File(cxnHome, "audit");
    }

    private static String getUser() {
        return "sa";
    }

    private static String getPassword() {
        return SECRET;
    }
}
