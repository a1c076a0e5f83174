/*
 * Fetches the licenses a remote source offers under a software context.
 */
package beldetia.license;

import java.util.List;

interface RemoteLicenseReader {

    List<License> getAvailableLicenses();

    RemoteLicenseReader getWrappedRemoteLicenseReader();

    void setLicenseContext(SoftwareDescriptor softwareDescriptor);
}
