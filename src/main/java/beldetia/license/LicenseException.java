package beldetia.license;

import beldetia.common.util.StringTools;

/**
 * The product is not licensed. The message names it, the environment when one is given, and the
 * sources the licenses were read from.
 */
public class LicenseException extends Exception {

    public LicenseException(String product, String env) {
        super(LicenseExceptionHandler.getInstance().generateMessage(
                StringTools.isBlank(env) ? product : product + " (environment: " + env + ")"));
    }
}
