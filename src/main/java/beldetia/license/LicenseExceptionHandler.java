/*
 * Collects, in one shared instance, what went wrong while licenses were read (whether any license
 * was read at all, permission problems, a read timeout and a failed remote check) and turns that
 * state into user-facing messages. Problems are recorded through the setters and
 * addPermissionProblem; generateMessage picks the problem text, then appends the product name, the
 * license path from LicenseReader and the contact text. clearCache resets the read flag, the
 * permission problems and the timeout flag, but leaves the remote-check flag as it was.
 */
package beldetia.license;

import java.util.HashSet;
import java.util.Set;

public class LicenseExceptionHandler {

    static final String LICENSE_FILE_NOT_FOUND = "No license file was found";
    static final String LICENSE_PROBLEM = "No valid license has been found";
    static final String REMOTE_CHECK_FAILURE = "The license server did not validate the academic licenses";
    /**
     * Puts XMLReader's read time limit, in milliseconds, into the text when the class is
     * initialised.
     */
    static final String VERIFICATION_TIMEOUT =
                                             "Reading one or more license file has caused a time out after "
                                                 + XMLReader.LICENSE_READ_TIME_LIMIT
                                                 +
                                                 " milliseconds. It probably means that (at least) one of the license files' size is unexpectedly big.\n";
    public static final String LICENSE_CONTACT = "Please visit https://docs.vendor.example/display/docs/about-licensing.md " +
            "or contact sales@vendor.example to obtain the corresponding license.\n";
    
    static final String LICENSE_CONTACT_HTML =
        "Please visit <a href=\"https://docs.vendor.example/display/docs/about-licensing.md\">This link</a>"
        + " or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n";

    /**
     * Starts false, so getProblemMessage reports that no license file was found until
     * setLicenseRead(true) is called.
     */
    private boolean licenseEverRead = false;
    private boolean remoteCheckFailed = false;
    /**
     * A set, so a repeated problem is listed once; the listing follows hash order.
     */
    private final Set<String> permissionProblems = new HashSet<>();
    private boolean licenseReadingHasTimeouted = false;

    protected LicenseExceptionHandler() {
    }
    
    public void setRemoteLicenseCheckFailed(boolean b) {
        this.remoteCheckFailed = b;
    }
    
    public void setLicenseVerificationHasTimeouted(boolean licenseReadingHasTimeouted) {
        this.licenseReadingHasTimeouted = licenseReadingHasTimeouted;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes sure only one is created.
     */
    private static class SingletonHolder {
        private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();
    }

    public static LicenseExceptionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setLicenseRead(boolean read) {
        this.licenseEverRead = read;
    }

    public String generateMessage(String product) {
        return generateMessage(product, getProblemMessage());
    }

    public String generateMessage(String product, String problemMessage) {
        // A period and newline follow problemMessage, so callers should pass it without a trailing
        // period.
        return problemMessage + ".\nProduct name: " + product + "\n" + generateLicensePathMessage() + LICENSE_CONTACT;
    }

    public String getProblemMessage() {
        StringBuilder sb = new StringBuilder();
        // The first three conditions add up, and any text gathered from them is returned in place
        // of the remote-check or generic message.
        if (!licenseEverRead) {
            sb.append(LICENSE_FILE_NOT_FOUND);
        }
        if (!permissionProblems.isEmpty()) {
            sb.append("The following permission problems are found that may caused the failure:\n");
            for (String permissionProblem : permissionProblems) {
                sb.append(permissionProblem).append("\n");
            }
        }
        if (licenseReadingHasTimeouted) {
            sb.append(VERIFICATION_TIMEOUT);
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        // The remote-check failure is reported only when nothing above was recorded.
        if (remoteCheckFailed) {
            return REMOTE_CHECK_FAILURE;
        }
        return LICENSE_PROBLEM;
    }

    private String generateLicensePathMessage() {
        return "Licenses are read from: " + LicenseReader.getInstance().getFullLicensePath() + "\n";
    }

    public String getLicenseExceptionMessage() {
        return LICENSE_PROBLEM + ".\n" + LICENSE_CONTACT;
    }

    public String getLicenseExceptionMessage(String product) {
        return LICENSE_PROBLEM + " for " + product + ".\n" + LICENSE_CONTACT;
    }

    void addPermissionProblem(String permissionProblem) {
        permissionProblems.add(permissionProblem);
    }
    
    void clearCache() {
        // remoteCheckFailed is left unchanged here.
        setLicenseRead(false);
        permissionProblems.clear();
        licenseReadingHasTimeouted = false;
    }
}
