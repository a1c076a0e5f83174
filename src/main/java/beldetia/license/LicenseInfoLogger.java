/*
 * Logs, at INFO level, where a license can come from: the environment variable, the system
 * property, the running user and home, the default license.cxl file and the default licenses
 * folder. The single public entry point frames these checks between banner lines. Paths are
 * written in canonical form, so a filesystem error while resolving them reaches the caller as an
 * IOException.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;

public class LicenseInfoLogger {

    private static final Logger LOG = System.getLogger(LicenseInfoLogger.class.getName());

    private static final String DOC_URL = "https://docs.vendor.example/display/docs/Installing_to_Servers.html";

    /**
     * Private so the class is used only through its static method.
     */
    private LicenseInfoLogger() {
    }

    /**
     * It prints relevant licence information to the logger.
     */
    public static void printLicenceFileInfo() throws IOException {
        LOG.log(Level.INFO, "############################################# Licence file information #############################################");
        checkEnvironmentVariable();
        checkProperty();
        checkUserLicence();
        LOG.log(Level.INFO, "You can read more about Licence installation at: {0}", DOC_URL);
        LOG.log(Level.INFO, "######################################### End of licence file information #########################################");
    }

    private static void checkUserLicence() throws IOException{
        LOG.log(Level.INFO, "Running user is: {0}", System.getProperty("user.name"));
        // The doubled quote is MessageFormat escaping; a single quote would start a quoted section
        // and the {0} would be printed literally instead of the home path.
        LOG.log(Level.INFO, "Running user''s home: {0}", System.getProperty("user.home"));
        LOG.log(Level.INFO, "Beldetia home is: {0}", DotfileUtil.getDotDir().getCanonicalPath());
        checkLicenceCxl();
        checkLicencesDir();
    }

    private static void checkLicencesDir() throws IOException {
        File licensesDir = LicenseReader.getInstance().getDefaultLicensesFolder();
        LOG.log(Level.INFO, "Licenses can also be installed in: {0}", licensesDir.getCanonicalPath());
        if (licensesDir.exists()) {
            LOG.log(Level.INFO, "{0} exists", licensesDir.getCanonicalPath());
            // File.list returns null when the path is not a directory or cannot be read, so that
            // case is reported the same way as an empty folder.
            String[] licFiles = licensesDir.list();
            if (licFiles == null || licFiles.length == 0) {
                LOG.log(Level.INFO, "No additional licence found in {0}", licensesDir.getCanonicalPath());
            } else {
                // Each entry is logged whether it is a file or a subdirectory.
                for (String licFile : licFiles) {
                    LOG.log(Level.INFO, "Additional licence: {0}", new File(licensesDir, licFile).getCanonicalPath());
                }
            }
        } else {
            LOG.log(Level.INFO, "{0} does not exist", licensesDir.getCanonicalPath());
        }
    }

    private static void checkLicenceCxl() throws IOException{
        File licenseCxl = LicenseReader.getInstance().getDefaultLicenseFile();
        if (licenseCxl.exists()) {
            LOG.log(Level.INFO, "license.cxl can be found at: {0}", licenseCxl.getCanonicalPath());
        } else {
            LOG.log(Level.INFO, "license.cxl cannot be found at: {0}", licenseCxl.getCanonicalPath());
        }
    }

    private static void checkProperty() {
        String PROPERTY_KEY = "beldetia.license.url";
        String prop = System.getProperty(PROPERTY_KEY);
        // An empty value is treated the same as an unset property, so the -D usage hint is printed
        // in both cases.
        if (prop == null || prop.isEmpty()) {
            LOG.log(Level.INFO, "{0} runtime property is not set", PROPERTY_KEY);
            LOG.log(Level.INFO, "You can set it to java like -D{0}=path/to/license.cxl", PROPERTY_KEY);
        } else {
            LOG.log(Level.INFO, "{0} runtime property is set to: {1}", PROPERTY_KEY, prop);
        }
    }

    private static void checkEnvironmentVariable() {
        String ENV_KEY = "BELDETIA_LICENSE_URL";
        String env = System.getenv(ENV_KEY);
        // As with the property, an empty value counts as not set.
        if (env == null || env.isEmpty()) {
            LOG.log(Level.INFO, "{0} environment variable is not set", ENV_KEY);
        } else {
            LOG.log(Level.INFO, "{0} environment variable is set to: {1}", ENV_KEY, env);
        }
    }
}
