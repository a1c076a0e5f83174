/*
 * Holds three fixed display names for license tools as public string constants, with no logic or
 * state.
 */
package beldetia.license;

public class LicenseSoftwareInformation {

    public static final String LICENSE_MANAGER_TOOL = "License Manager Tool";

    public static final String LICENSE_MANAGER_GUI = "License Manager GUI";

    public static final String LICENSE_XML_VERIFIER = "License XML Verifier";
}
