/*
 * Takes a snapshot of the license-related environment of the current user. It covers system
 * properties, environment variables, the configured server and key, the dot directory and its
 * lic.log path, and candidate license file paths. It also records hardware and software
 * descriptors, the host name and the library version. The static collect method is the only place
 * that assigns the fields, and results are exposed through getters. collect sets the two URL
 * sources and the dot directory before collectLicenseFiles runs, because that step reads them.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper object to include locale and static user data.
 */
@SuppressWarnings("PMD.UnnecessaryConstructor")
class UserData {
    private HardwareDescriptor hardware;
    private String hostName;
    private SoftwareDescriptor software;
    private String cclVersion;
    private String userName; // user.name property
    private File cxnHome;
    private String javaProperty; // beldetia.license.url property
    private String envVariable; // BELDETIA_LICENSE_URL env variable
    private String serverUrlEnvVariable; // BELDETIA_LICENSE_SERVER_URL env variable
    private String licenseKeyEnvVariable; // BELDETIA_LICENSE_SERVER_KEY env variable
    private String serverUrl;
    private String licenseKey;
    private File licenseLogFile; // lic.log file: cxnHome/lic.log
    /**
     * Insertion order is kept: entries from BELDETIA_LICENSE_URL come first, then
     * beldetia.license.url, then .cxl files from the dot directory.
     */
    private final List<String> licenseFiles = new LinkedList<>(); // license files ( *.cxl files found in cxnHome and
    // its licenses subdirectories, content of beldetia.license.url, content of
    // BELDETIA_LICENSE_URL )


    @SuppressWarnings("PMD.UnnecessaryConstructor")
    protected UserData() {
    }


    /**
     * Returns the internal list itself rather than a copy, so changes made by a caller are visible
     * through this object.
     */
    public List<String> getLicenseFiles() {
        return licenseFiles;
    }


    public String getJavaProperty() {
        return javaProperty;
    }


    public String getEnvVariable() {
        return envVariable;
    }


    public File getLicenseLogFile() {
        return licenseLogFile;
    }


    public File getCxnHome() {
        return cxnHome;
    }


    public String getUserName() {
        return userName;
    }


    public HardwareDescriptor getHardware() {
        return hardware;
    }


    public String getHostName() {
        return hostName;
    }


    public String getCclVersion() {
        return cclVersion;
    }


    public String getServerUrlEnvVariable() {
        return serverUrlEnvVariable;
    }


    public String getLicenseKeyEnvVariable() {
        return licenseKeyEnvVariable;
    }


    public String getServerUrl() {
        return serverUrl;
    }


    public String getLicenseKey() {
        return licenseKey;
    }


    public SoftwareDescriptor getSoftware() {
        return software;
    }


    /**
     * Collect user data.
     *
     * @return collected data
     */
    static UserData collect() {
        // The environment map is read once, and all three variable lookups use that snapshot.
        Map<String, String> environment = System.getenv();

        UserData userData = new UserData();

        userData.userName = System.getProperty("user.name");

        userData.cxnHome = DotfileUtil.getDotDir();

        userData.envVariable = environment.get("BELDETIA_LICENSE_URL");
        userData.javaProperty = System.getProperty("beldetia.license.url");
        userData.serverUrlEnvVariable =
                environment.get("BELDETIA_LICENSE_SERVER_URL");
        userData.licenseKeyEnvVariable =
                environment.get("BELDETIA_LICENSE_SERVER_KEY");
        // The resolved server and key from LicenseManagerProperties are stored beside the raw
        // environment values, so both can be reported side by side.
        userData.serverUrl = LicenseManagerProperties.getInstance().getServer();
        userData.licenseKey = LicenseManagerProperties.getInstance().getLicenseKey();

        // The path is the absolute dot directory path, the platform separator and lic.log.
        userData.licenseLogFile =
                new File(DotfileUtil.getDotDir().getAbsolutePath() + File.separator + "lic.log");

        // Must follow the assignments of envVariable, javaProperty and cxnHome above, since the
        // collection reads those fields.
        userData.collectLicenseFiles();

        // Probes the hardware through OSHI and computes the fingerprint hashes during collection.
        userData.hardware = TelemetryUtil.getHardwareDescriptor();

        userData.hostName = TelemetryUtil.getHostName();

        userData.software = LicenseHandler.getInstance().getSoftwareDescriptor();

        userData.cclVersion = VersionInfo.getVersion();

        return userData;
    }


    private void collectLicenseFiles() {
        // The environment list is added before the system property list. A path in both is kept
        // once, at its environment position.
        getFilesFrom(envVariable);
        getFilesFrom(javaProperty);
        readLicenseFilesFromDir(cxnHome);
    }


    /**
     * Entries are split on ';', and a repeated entry is added only once. For example,
     * "a.cxl;b.cxl;a.cxl" adds a.cxl and then b.cxl. A null or empty list adds nothing.
     */
    private void getFilesFrom(String fileList) {
        if (fileList != null && fileList.length() > 0) {
            String[] fileStr = fileList.split(";");
            for (String s : fileStr) {
                if (!licenseFiles.contains(s)) {
                    licenseFiles.add(s);
                }
            }
        }
    }


    private void readLicenseFilesFromDir(File dir) {
        if (dir == null) {
            return;
        }
        // listFiles returns null when the path is not a readable directory, and that case adds
        // nothing. File.listFiles does not fix the order of entries.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                readLicenseFromFile(file);
            }
        }
    }


    /**
     * Only regular files ending in .cxl are added, as absolute paths. Recursion enters only
     * subdirectories named exactly licenses, at any depth, so dot/licenses/licenses/x.cxl is found
     * but dot/other/x.cxl is not.
     */
    private void readLicenseFromFile(File file) {
        if (file.isFile()) {
            if (file.getName().endsWith(".cxl")) {
                licenseFiles.add(file.getAbsolutePath());
            }
        } else if (file.isDirectory() && file.getName().equals("licenses")) {
            readLicenseFilesFromDir(file);
        }
    }
}
