/*
 * States a license reports as its validation, shown in license reports.
 */
package beldetia.license;

public enum LicenseValidationState {
    VALID,
    ABOUT_TO_EXPIRE,
    EXPIRED,
    INVALID
}
