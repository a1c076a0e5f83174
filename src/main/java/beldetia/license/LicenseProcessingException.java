package beldetia.license;

/**
 * A license source could not be read or holds no license with a valid signature.
 */
public class LicenseProcessingException extends Exception {

    public LicenseProcessingException(String message) {
        super(message);
    }

    public LicenseProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
