package beldetia.license;

import java.util.Collection;

/**
 * The licenses that grant a product, as LicenseHandler has converted them.
 */
final class LicenseProvider {

    private LicenseProvider() {
    }

    static Collection<License> getAvailableLicenses(String product) {
        return LicenseHandler.getInstance().getTechnicalLicenses(product);
    }
}
