/*
 * Supplies the license key and the license server address as strings.
 */
package beldetia.license;

interface LicenseManagerPropertiesReader {

    String getLicenseKey();

    String getServer();
}
