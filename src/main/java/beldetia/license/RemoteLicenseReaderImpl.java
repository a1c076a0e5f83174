/*
 * Supplies licenses by downloading them from the configured server, falling back to a cached XML
 * file in the dot directory. When a license key is set, getAvailableLicenses downloads the XML and
 * verifies it through XMLVerifier. It then filters the result with the current context filter,
 * adds it to availableLicenses and rewrites the cache. Without a key, it returns a copy of
 * whatever availableLicenses already holds. The context filter is applied while parsing, so
 * licenses collected earlier are not filtered again unless setLicenseContext clears them.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;
import beldetia.common.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class RemoteLicenseReaderImpl implements RemoteLicenseReader {

    private static final Logger logger = Logger.getLogger("cxl.license.telemetry");
    /**
     * File name of the cached license XML, resolved under DotfileUtil.getDotDir() for both reads
     * and writes.
     */
    static final String LICENSE_CACHE = "remote-license.xml";
    private final LicenseManagerProperties properties;
    /**
     * Synchronized set that gathers each license passing the context filter, from downloads or the
     * cache; it is the only source when no license key is set.
     */
    private final Set<License> availableLicenses;
    /**
     * Empty means every license is accepted; see isLicenseValidInContext.
     */
    private Optional<SoftwareDescriptor> contextFilter;
    private RemoteLicenseClient client;

    RemoteLicenseReaderImpl() {
        availableLicenses = Collections.synchronizedSet(new HashSet<>());
        contextFilter = Optional.empty();
        properties = LicenseManagerProperties.getInstance();
        client = new RemoteLicenseClient(properties.getServer());
    }

    /**
     * Returns the cached licenses, or an empty list when the file is absent or cannot be read;
     * failures are only logged.
     */
    private List<License> getFallbackLicense() {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                return readLicense(is);
            } catch (Exception e) {
                logger.log(Level.INFO, "Failed to read locally cached license file", e);
            }
        }
        return new LinkedList<>();
    }


    /**
     * Overwrites the cache with just the given licenses, and is called only for a non-empty
     * download; a write failure is logged and does not reach the caller.
     */
    private void persistLicense(List<License> licenses) {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
        try (OutputStream os = new FileOutputStream(f)) {
            new XMLWriter().writeXML(licenses, os);
        } catch (Exception e) {
            logger.log(Level.INFO, "Failed to write license cache", e);
        }
    }

    /**
     * Keeps only licenses the context filter accepts and adds each one to availableLicenses as a
     * side effect of peek; any failure yields an empty list rather than an exception.
     */
    private List<License> readLicense(InputStream is) {
        try {
            XMLVerifier verify = new XMLVerifier();
            Collection<License> licenses = verify.verifyXML(is)
                .stream()
                .filter(this::isLicenseValidInContext)
                .peek(availableLicenses::add)
                .toList();
            return new ArrayList<>(licenses);
        } catch (Exception e) {
            logger.log(Level.INFO, "Failed to read license file", e);
            return Collections.emptyList();
        }
    }

    public void setClient(RemoteLicenseClient client) {
        this.client = client;
    }

    /**
     * Same pipeline as readLicense, but over the server's XML string encoded as UTF-8 bytes.
     */
    private List<License> convertToLicenses(String xml) {
        try {
            XMLVerifier verify = new XMLVerifier();
            ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            Collection<License> licenses = verify.verifyXML(input)
                .stream()
                .filter(this::isLicenseValidInContext)
                .peek(availableLicenses::add)
                .toList();
            return new ArrayList<>(licenses);
        } catch (Exception e) {
            logger.log(Level.INFO, "Failed to read license file", e);
            return Collections.emptyList();
        }
    }

    private List<License> downloadRemoteLicenses() {
        try {
            String remoteLicensesXml = client.getAvailableLicenses(properties.getLicenseKey());
            // A blank response skips parsing; an empty result, blank or not, falls through to the
            // cache just as a thrown exception does.
            List<License> licenses
                = remoteLicensesXml.isBlank() ? List.of() : convertToLicenses(remoteLicensesXml);
            if (!licenses.isEmpty()) {
                availableLicenses.addAll(licenses);
                persistLicense(licenses);
                return licenses;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e, () -> "Failed to retrieve license file from server: " + properties.getServer());
        }
        return getFallbackLicense();
    }


    @Override
    public List<License> getAvailableLicenses() {
        boolean licenseKeyDefined = !StringTools.isBlank(properties.getLicenseKey());
        // With a key, every call contacts the server; without one, the caller gets a snapshot copy
        // and not the shared set.
        return licenseKeyDefined ? downloadRemoteLicenses() : new ArrayList<>(availableLicenses);
    }

    @Override
    public RemoteLicenseReader getWrappedRemoteLicenseReader() {
        return null;
    }


    @Override
    public void setLicenseContext(SoftwareDescriptor softwareDescriptor) {
        // A null descriptor resets the filter to accept everything. The set is cleared only when a
        // key is set, so the next download refills it under the new filter; without a key the old
        // contents stay.
        contextFilter = Optional.ofNullable(softwareDescriptor);
        if (!StringTools.isBlank(properties.getLicenseKey())) {
            availableLicenses.clear();
        }
    }

    private boolean isLicenseValidInContext(License license) {
        // Example: with no descriptor, map yields empty and orElse(true) accepts the license;
        // otherwise the descriptor's accepts decides.
        return contextFilter.map(sd -> sd.accepts(license)).orElse(true);
    }

}
