/*
 * Merges licenses from a given file or URL into the license file kept in the dot directory, and
 * records which licenses came from that source. The Installer builder collects the target path,
 * the logger and the property and variable names, and install runs every step inside the private
 * constructor. The steps are: open the source, load any licenses already at the target, filter and
 * append the new ones, and sort them in descending order. It then keeps one license per software,
 * or per software and B/S/P/E restriction, writes the result back, and builds a warning when a
 * license URL is also set elsewhere. Callers read the outcome afterwards through getWarningMessage
 * and getInstalledLicenses.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

class LicenseInstallation {

    private static final String WARNING_START = "License(s) contained in installed license file will be installed only\n" +
            "in the Beldetia home directory of the local computer, paths given\n";
    private static final String WARNING_END = "\nremain unaffected.";

    /**
     * Holds the open-failure text when the source can't be opened; after a successful write it
     * holds whatever warningIfURLPropSet returns, which may be empty.
     */
    private String warningMessage = "";
    /**
     * Only the licenses read from the source, after the URL filter; it stays null when the local
     * source file doesn't exist, because the constructor returns early.
     */
    private Collection<License> installedLicenses;

    /**
     * Fluent builder: each setter returns this, so calls chain before install. The defaults are
     * license.cxl in the dot directory, the global logger, BELDETIA_LICENSE_URL and
     * beldetia.license.url.
     */
    static final class Installer {
        /**
         * Resolved when the Installer is created, so the dot-file lookup runs even if
         * licenseFileLocation later replaces this value.
         */
        private String licenseFileLocation = DotfileUtil.getDotFile("license.cxl").getPath();
        private Logger logger = Logger.getLogger("global");
        private String variableName = "BELDETIA_LICENSE_URL";
        private String propertyName = "beldetia.license.url";

        Installer licenseFileLocation(String path) {
            licenseFileLocation = path;
            return this;
        }

        Installer environmentVariable(String variableName) {
            this.variableName = variableName;
            return this;
        }

        Installer systemProperty(String propertyName) {
            this.propertyName = propertyName;
            return this;
        }

        Installer logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Each call builds a fresh LicenseInstallation that finishes the whole install before
         * returning; failures while opening, reading or writing propagate to the caller.
         */
        LicenseInstallation install(String licenseFilePath) throws Exception {
            return new LicenseInstallation(this, licenseFilePath);
        }
    }

    private LicenseInstallation(
            Installer installer,
            String licenseFilePath) throws Exception {

        InputStream licenseFileInputStream = null;

        boolean serverOnly = false;
        // A URL that can't be reached throws out of the constructor, while a missing local file
        // only leads to the warning below.
        if (isURL(licenseFilePath)) {
            URLConnection conn = (new URL(licenseFilePath)).openConnection();
            licenseFileInputStream = conn.getInputStream();
            // Licenses fetched through a URL are later stripped of any whose Server Use
            // restriction is Not Allowed.
            serverOnly = true;
        } else {
            File lf = new File(licenseFilePath);
            if (lf.exists()) {
                licenseFileInputStream = new FileInputStream(lf);
            }
        }

        if (licenseFileInputStream == null) {
            warningMessage = "Can't open license file on path: " + licenseFilePath;
            installer.logger.warning(warningMessage);
            return;
        }

        String location = installer.licenseFileLocation;
        XMLReader reader = new XMLReader();

        List<License> licenses = new ArrayList<License>();

        // A missing or unreadable target file is not an error: the merge starts from an empty
        // list, so a first install just writes the new licenses.
        try {
            InputStream defis = new FileInputStream(location);
            licenses = reader.readXML(defis);
            defis.close();
        } catch(Exception ex) {
            installer.logger.fine("License file not exist yet.");
        }

        installedLicenses = reader.readXML(licenseFileInputStream);
        licenseFileInputStream.close();
        if (serverOnly) {
            installedLicenses.removeIf(lic -> "Not Allowed".equals(lic.getRestriction("Server Use")));
        }

        licenses.addAll(installedLicenses);

        List<License> sortedLicenses = sortDescending(licenses);
        List<License> merged =new ArrayList<>();

        // Because the list is sorted descending, the first license kept for a key wins. With A (no
        // B/S/P/E) and B (B/S/P/E "S") for the same software, where B sorts first, B is kept and A
        // is dropped, since getLicenseWithSoftware finds B whatever its restriction. If A sorts
        // first, both are kept, because the B/S/P/E lookup only matches licenses with the same
        // restriction.
        for (License l: sortedLicenses) {
            if (l.getRestriction("B/S/P/E") == null) {
                if (getLicenseWithSoftware(merged, l.getSoftware()) == null) {
                    merged.add(l);
                }
            } else {
                if (getLicenseWithSoftwareAndBSPE(merged, l.getSoftware(), l.getRestriction("B/S/P/E")) == null) {
                    merged.add(l);
                }
            }
        }


        try{
            installer.logger.config(() -> "Try to save license to " + location);
            // The merged list replaces the whole target file; its old contents were already read
            // into the merge above.
            write(merged, new FileOutputStream(location));
        } catch(IOException e) {
            installer.logger.severe(() ->"can't write to path " + location + "\n" + e.getMessage());
            throw new IOException("Can't install license file to the location " + location, e);
        } catch(SecurityException e) {
            installer.logger.severe(() -> "can't write to path " + location + "\n" + e.getMessage());
            throw new SecurityException("Can't install license file to the location " + location, e);
        }

        warningMessage = warningIfURLPropSet(installer);
    }

    static Installer installer() {
        return new Installer();
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public Collection<License> getInstalledLicenses() {
        return installedLicenses;
    }

    /**
     * Joins WARNING_START, one clause per source found, and WARNING_END; with both the property
     * and the variable set the clauses are joined by " and\n", and with neither the result is
     * empty.
     */
    private static String warningIfURLPropSet(Installer installer) {
        String warningMessage = "";
        String javaPropPath = System.getProperty(installer.propertyName);
        if ( javaPropPath  != null ) {
            warningMessage = WARNING_START + "in the Java system property \"beldetia.license.url\"";
        }
        String envPath = System.getenv(installer.variableName);
        if ( envPath  != null ) {
            if (warningMessage.isEmpty()){
                warningMessage = WARNING_START;
            } else {
                warningMessage += " and\n";
            }
            warningMessage += "in the environment variable BELDETIA_LICENSE_URL";
        }
        if (warningMessage.length() > 0 ) {
            warningMessage += WARNING_END;
        }

        return warningMessage;
    }


    private static void write(List<License> licenses, OutputStream os) throws Exception {

        XMLWriter writer = new XMLWriter();
        writer.writeXML(licenses, os);
        os.close();
    }

    private static List<License> sortDescending(Collection<License> licenses) {
        List<License> sortedLicenses = new ArrayList<>(licenses);
        // Reverses License's natural ordering and sorts a copy, so the caller's collection keeps
        // its order.
        Collections.sort(sortedLicenses, Comparator.reverseOrder());
        return sortedLicenses;
    }

    /**
     * @return null if no license could be found.
     * If more than one exist for the software, returns the first one.
     */
    private static License getLicenseWithSoftware(List<License> licenses, String software) {
        for(License l: licenses) {
            if (l.getSoftware().equals(software)) return l;
        }
        return null;
    }

    /**
     * @return null if no license could be found.
     * If more than one exist for the software and BSPE, returns the first one.
     */
    private static License getLicenseWithSoftwareAndBSPE(List<License> licenses, String software, String bspe) {
        for(License l: licenses) {
            // bspe is dereferenced, so it must be non-null; the constructor only calls this when
            // the restriction is present.
            if (l.getSoftware().equals(software) && bspe.equals(l.getRestriction("B/S/P/E"))) return l;
        }
        return null;
    }

    static boolean isURL(String path) {
        return path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/") || path.startsWith("file:/");
    }

}
