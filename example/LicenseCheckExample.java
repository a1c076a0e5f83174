import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.license.LicenseProcessingException;

/**
 * What a program that embeds the library does: gives it a license file, checks products, and
 * prints the report. Usage: LicenseCheckExample LICENSE_FILE PRODUCT...
 * Point the license server at the stand-in with BELDETIA_LICENSE_SERVER_URL or
 * -Dbeldetia.license.server.url.
 */
public class LicenseCheckExample {

    public static void main(String[] args) {
        try {
            LicenseManager.setLicenseFile(args[0]);
        } catch (LicenseProcessingException e) {
            System.out.println("License file refused: " + e.getMessage());
        }
        for (int i = 1; i < args.length; i++) {
            System.out.println(args[i] + " licensed: " + LicenseManager.isLicensed(args[i]));
            try {
                LicenseHandler.getInstance().checkLicense(args[i]);
            } catch (LicenseException e) {
                System.out.println(e.getMessage());
            }
        }
        System.out.println("Report:\n" + LicenseHandler.getInstance().report());
    }
}
