package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to handle the configuration of the License Manager.
 * <p>
 * This class holds all properties that are necessary to communicate with the license server.
 * <p>
 * The source of properties can be multiple.
 * The highest precedence has the JVM property (use: beldetia.license.server.url),
 * it overrides the server url from any other source.
 * After that the environment variable BELDETIA_LICENSE_SERVER_URL describes the used server.
 * Then the property file (license-manager.properties stored in the user provided dot directory).
 * The internal defined default values has the lowest precedence.
 *
 * The priority of license keys are the following: JVM property &gt; environment variable &gt; file.
 */
public class LicenseManagerProperties implements LicenseManagerPropertiesReader, TelemetryPropertiesReader {

    /**
     * Configuration is resolved once per JVM through the eager singleton below.
     */
    private static final Logger logger = Logger.getLogger(LicenseManagerProperties.class.getName());

    static final String DEFAULT_SERVER_URL = "https://license.beldetia.com";
    static final String DEFAULT_TELEMETRY_ENABLED = "true";

    static final String SERVER_URL_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_SERVER_URL";
    
    public static final String LICENSE_KEY_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_SERVER_KEY";
    public static final String TELEMETRY_ENABLED_ENVIRONMENT_VARIABLE = "BELDETIA_TELEMETRY_ENABLED";

    static final String SERVER_URL_JVM_PROPERTY = "beldetia.license.server.url";
    static final String LICENSE_KEY_JVM_PROPERTY = "beldetia.license.server.key";

    static final String LICENSE_MANAGER_FILE = "license-manager.properties";

    static final String LICENSE_KEY = "license-key";
    static final String LICENSE_SERVER_URL = "server";
    static final String TELEMETRY_ENABLED = "telemetry-enabled-beldetia-internal";

    private final Properties properties = new Properties();

    /**
     * Created at class load, so environment variables or JVM properties changed later are not seen
     * unless a setter is called.
     */
    private static final LicenseManagerProperties instance = new LicenseManagerProperties();

    /**
     * The call order sets precedence: each later reader overwrites keys set earlier. The result is
     * JVM property over environment variable over file.
     */
    private LicenseManagerProperties() {
        readPropertiesFromFile();
        readPropertiesFromEnvironmentVariable();
        readPropertiesFromJvmProperties();
    }

    /**
     * A missing file is skipped silently. A read failure is logged at INFO and keeps whatever keys
     * were loaded before it.
     */
    private void readPropertiesFromFile() {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_MANAGER_FILE);

        if (f.exists()) {
            try (InputStream fis = new FileInputStream(f)) {
                properties.load(fis);
            } catch (Exception e) {
                logger.log(Level.INFO, e, () -> "Failed to read remote license configuration. File name: "+ LICENSE_MANAGER_FILE);
            }
        }
    }

    private void readPropertiesFromEnvironmentVariable() {
        setIfNotNull(System::getenv, SERVER_URL_ENVIRONMENT_VARIABLE, LICENSE_SERVER_URL);
        setIfNotNull(System::getenv, LICENSE_KEY_ENVIRONMENT_VARIABLE, LICENSE_KEY);
        setIfNotNull(System::getenv, TELEMETRY_ENABLED_ENVIRONMENT_VARIABLE, TELEMETRY_ENABLED);
    }

    /**
     * Telemetry has no JVM property; only the file or its environment variable change it.
     */
    private void readPropertiesFromJvmProperties() {
        setIfNotNull(System::getProperty, SERVER_URL_JVM_PROPERTY, LICENSE_SERVER_URL);
        setIfNotNull(System::getProperty, LICENSE_KEY_JVM_PROPERTY, LICENSE_KEY);
    }

    public static LicenseManagerProperties getInstance() {
        return instance;
    }

    public void setLicenseKey(String licenseKey) {
        properties.setProperty(LICENSE_KEY, licenseKey);
    }

    @Override
    public String getLicenseKey() {
        // Null when no source or setter supplied a key.
        return properties.getProperty(LICENSE_KEY, null);
    }

    public void setServer(String server) {
        properties.setProperty(LICENSE_SERVER_URL, server);
    }

    @Override
    public String getServer() {
        return properties.getProperty(LICENSE_SERVER_URL, DEFAULT_SERVER_URL);
    }

    @Override
    public boolean isTelemetryEnabled() {
        // Unset means enabled. Any value other than "true" in any letter case disables telemetry,
        // for example "yes".
        return Boolean.parseBoolean(properties.getProperty(TELEMETRY_ENABLED, DEFAULT_TELEMETRY_ENABLED));
    }

    @Override
    public Supplier<String> getLicenseKeyProvider() {
        return this::getLicenseKey;
    }

    /**
     * Writes every current key, including values taken from environment variables, JVM properties
     * and setters, replacing the file's previous content.
     */
    public void save() throws IOException {
        File f = DotfileUtil.getDotFileWithEnsuredPath(LICENSE_MANAGER_FILE);

        try (OutputStream os = new FileOutputStream(f)) {
            properties.store(os, null);
        }
    }

    /**
     * Only null counts as unset; an empty string still overwrites the earlier source.
     */
    private void setIfNotNull(UnaryOperator<String> getter, String keyToGet, String keyToSet) {
        String value = getter.apply(keyToGet);
        if (value != null) {
            properties.setProperty(keyToSet, value);
        }
    }
}
