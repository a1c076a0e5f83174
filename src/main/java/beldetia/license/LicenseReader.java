package beldetia.license;

import beldetia.common.util.DotfileUtil;
import beldetia.common.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Holds the licenses read from the local sources, the one given by setLicenseFile or setLicense,
 * and the ones fetched from the license server. Only licenses with a valid signature that the
 * software context accepts are held.
 */
final class LicenseReader {

    static final String LICENSE_URL_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_URL";
    static final String LICENSE_URL_PROPERTY = "beldetia.license.url";
    static final String DEFAULT_LICENSE_FILE = "license.cxl";
    static final String DEFAULT_LICENSES_FOLDER = "licenses";
    static final String LICENSE_FILE_EXTENSION = ".cxl";
    static final String GIVEN_LICENSE_TEXT = "license text given by setLicense";

    private Logger logger = Logger.getLogger("cxl.license.install");
    private final RemoteLicenseReader remoteLicenseReader = new RemoteLicenseReaderImpl();
    private final List<License> readLicenses = new ArrayList<>();
    private final List<License> givenLicenses = new ArrayList<>();
    private final List<License> fetchedLicenses = new ArrayList<>();
    private final List<String> readPaths = new ArrayList<>();
    private String lastLicensePath;
    private String givenSource;
    private Callable<InputStream> givenSourceOpener;
    private SoftwareDescriptor contextFilter;
    private volatile boolean ignoreRefresh = false;
    private int jChemSearchPerMin = 0;

    private LicenseReader() { // singleton
    }

    private static class SingletonHolder {
        private static final LicenseReader INSTANCE = new LicenseReader();
    }

    static LicenseReader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    File getDefaultLicenseFile() {
        return DotfileUtil.getDotFile(DEFAULT_LICENSE_FILE);
    }

    File getDefaultLicensesFolder() {
        return DotfileUtil.getDotFile(DEFAULT_LICENSES_FOLDER);
    }

    /**
     * Reads the local sources again: the paths or URLs in BELDETIA_LICENSE_URL and
     * beldetia.license.url, license.cxl and licenses/*.cxl in the dot directory, then the source
     * last given. A source that can't be read is logged and skipped.
     */
    synchronized void read() {
        if (ignoreRefresh) {
            return;
        }
        LicenseExceptionHandler.getInstance().clearCache();
        readLicenses.clear();
        givenLicenses.clear();
        readPaths.clear();
        jChemSearchPerMin = 0;
        List<String> sources = new ArrayList<>();
        sources.addAll(split(System.getenv(LICENSE_URL_ENVIRONMENT_VARIABLE)));
        sources.addAll(split(System.getProperty(LICENSE_URL_PROPERTY)));
        sources.add(getDefaultLicenseFile().getPath());
        File[] folderFiles = getDefaultLicensesFolder().listFiles((dir, name) -> name.endsWith(LICENSE_FILE_EXTENSION));
        if (folderFiles != null) {
            Arrays.sort(folderFiles);
            Arrays.stream(folderFiles).forEach(f -> sources.add(f.getPath()));
        }
        for (String source : sources) {
            readPaths.add(source);
            if (LicenseInstallation.isURL(source) || new File(source).exists()) {
                readLocalSource(readLicenses, source, opener(source));
            }
        }
        if (givenSource != null) {
            readLocalSource(givenLicenses, givenSource, givenSourceOpener);
        }
    }

    private void readLocalSource(List<License> target, String source, Callable<InputStream> opener) {
        try {
            target.addAll(readSource(source, opener));
        } catch (LicenseProcessingException e) {
            logger.log(Level.INFO, () -> e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause()));
        }
    }

    private static List<String> split(String sourceList) {
        return sourceList == null ? List.of()
                : Arrays.stream(sourceList.split(";")).filter(s -> !StringTools.isBlank(s)).toList();
    }

    private static Callable<InputStream> opener(String source) {
        if (LicenseInstallation.isURL(source)) {
            return () -> new URL(source).openStream();
        }
        return () -> {
            File file = new File(source);
            if (file.exists() && !file.canRead()) {
                LicenseExceptionHandler.getInstance().addPermissionProblem("Can not read license file: " + file.getAbsolutePath());
            }
            return new FileInputStream(file);
        };
    }

    /**
     * Reads and verifies one source within XMLReader.LICENSE_READ_TIME_LIMIT.
     *
     * @throws LicenseProcessingException when the source can't be read in time or holds no license
     * with a valid signature
     */
    private List<License> readSource(String source, Callable<InputStream> opener) throws LicenseProcessingException {
        ForkJoinTask<List<License>> task = ForkJoinPool.commonPool().submit(() -> {
            try (InputStream is = opener.call()) {
                return new XMLVerifier().verifyXML(is);
            }
        });
        List<License> licenses;
        try {
            licenses = task.get(XMLReader.LICENSE_READ_TIME_LIMIT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            LicenseExceptionHandler.getInstance().setLicenseVerificationHasTimeouted(true);
            throw new LicenseProcessingException("Reading the license source timed out: " + source, e);
        } catch (InterruptedException | ExecutionException e) {
            throw new LicenseProcessingException("Can not read license source: " + source, e.getCause());
        }
        LicenseExceptionHandler.getInstance().setLicenseRead(true);
        lastLicensePath = source;
        if (licenses.isEmpty()) {
            throw new LicenseProcessingException("No license with a valid signature in: " + source);
        }
        licenses.removeIf(license -> contextFilter != null && !contextFilter.accepts(license));
        return licenses;
    }

    /**
     * Reads the given file or URL at once, in place of the source given before.
     */
    synchronized void setLicenseFile(String path) throws LicenseProcessingException {
        setGivenSource(path, opener(path));
    }

    /**
     * Reads the given license text at once, in place of the source given before.
     */
    synchronized void setLicense(String text) throws LicenseProcessingException {
        setGivenSource(GIVEN_LICENSE_TEXT, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void setGivenSource(String source, Callable<InputStream> opener) throws LicenseProcessingException {
        List<License> licenses = readSource(source, opener);
        givenSource = source;
        givenSourceOpener = opener;
        givenLicenses.clear();
        givenLicenses.addAll(licenses);
    }

    /**
     * Adds the licenses that the license server gives for the configured license key.
     */
    synchronized void fetch() {
        if (ignoreRefresh) {
            return;
        }
        fetchedLicenses.clear();
        fetchedLicenses.addAll(remoteLicenseReader.getAvailableLicenses());
    }

    /**
     * @return every held license for a null product, else the licenses of the product, or of the
     * product with the given module
     */
    synchronized List<License> getLicensesFor(String product, String subproduct) {
        String name = subproduct == null ? product : License.canonicalNameWithModule(product, subproduct);
        return Stream.of(readLicenses, givenLicenses, fetchedLicenses)
                .flatMap(List::stream)
                .distinct()
                .filter(license -> product == null || license.getSoftwareAndModules().anyMatch(name::equals))
                .toList();
    }

    synchronized String getFullLicensePath() {
        List<String> paths = new ArrayList<>(readPaths);
        if (givenSource != null) {
            paths.add(givenSource);
        }
        return String.join(";", paths);
    }

    synchronized String getLastLicensePath() {
        return lastLicensePath;
    }

    String report() {
        return report(null, null, true);
    }

    static String report(String product, String subproduct) {
        return getInstance().report(product, subproduct, false);
    }

    /**
     * Each license with its fields, restrictions and validation state; expired ones only when
     * expired is true.
     */
    synchronized String report(String product, String subproduct, boolean expired) {
        StringBuilder sb = new StringBuilder();
        for (License license : getLicensesFor(product, subproduct)) {
            if (expired || !license.isExpired()) {
                sb.append(license).append(License.VALIDATION).append(": ").append(license.getValidationState()).append("\n\n");
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the largest limit; no restriction or "Unlimited" means Integer.MAX_VALUE.
     */
    synchronized void setJChemSearchPerMin(String restriction) {
        int limit = restriction == null || License.SEARCH_PER_MIN_UNLIMITED.equals(restriction.trim())
                ? Integer.MAX_VALUE
                : Integer.parseInt(restriction.trim());
        jChemSearchPerMin = Math.max(jChemSearchPerMin, limit);
    }

    synchronized int getJChemSearchPerMin() {
        return jChemSearchPerMin;
    }

    /**
     * Drops every held license. The source given last is kept and read again by read().
     */
    synchronized void clear() {
        readLicenses.clear();
        givenLicenses.clear();
        fetchedLicenses.clear();
        jChemSearchPerMin = 0;
    }

    void ignoreRefresh(boolean b) {
        ignoreRefresh = b;
    }

    void setLoggers(Logger logger) {
        this.logger = logger;
    }

    /**
     * Held local licenses that the descriptor does not accept are dropped; a null descriptor
     * accepts every license from the next read on.
     */
    synchronized void setLicenseContextFilterInformation(SoftwareDescriptor descriptor) {
        contextFilter = descriptor;
        remoteLicenseReader.setLicenseContext(descriptor);
        if (descriptor != null) {
            readLicenses.removeIf(license -> !descriptor.accepts(license));
            givenLicenses.removeIf(license -> !descriptor.accepts(license));
        }
    }
}
