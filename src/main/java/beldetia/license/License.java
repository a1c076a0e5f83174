/*
 * Holds one license as two string maps, named fields and restrictions, and turns its date fields
 * into millisecond bounds once, in the private constructor, so that each validity query only
 * compares numbers with the clock. Instances come from the nested builder, which collects fields,
 * restrictions and a signature and passes them to that constructor. getValidationState checks
 * expired first, then about to expire, then invalid, and otherwise reports valid; the boolean
 * is-methods and getExpirationTime all go through it. Licenses sort by support expiration date,
 * and a built-in license for the always-granted software has both dates set to never.
 */
package beldetia.license;

import com.beldetia.version.VersionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * this class contains a license
 */
public class License implements Cloneable, Comparable<License> {
    /**
     * Used only to log a date field that fails to parse in the constructor.
     */
    private static final System.Logger generalLogger = System.getLogger("cxl.license.general");

    public static final String ROOT = "BeldeTia";
    public static final String LICENSE_TAG = "License";
    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS " +
        "CONFIDENTIAL INFORMATION.";
    /**
     * These names are the keys of the fields and restrictions maps, and that same text appears in
     * the output of getLicenseData, toString and getRestrictions.
     */
    public static final String SOFTWARE = "Software";
    public static final String LICENSE_TERM = "License Term";
    public static final String LICENSEE = "Licensee";
    public static final String LICENSED_UNIT_COUNT = "Number of Users";
    public static final String EXPIRATION_DATE = "Expiration Date";
    public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";
    public static final String PARENT_EXPIRATION_DATE = "Parent Expiration Date";
    public static final String RESTRICTION = "Restriction";
    public static final String BSP_RESTRICTION = "B/S/P";
    public static final String BSPE_RESTRICTION = "B/S/P/E";
    public static final String GUI_API_RESTRICTION = "GUI/API";
    public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";
    public static final String INTEGRATED = "Integrated With";
    public static final String SERVER_USE = "Server Use";
    public static final String MODULE_RESTRICTION = "Modules";

    public static final String BASIC = "Basic";
    public static final String STANDARD = "Standard";
    public static final String PROFESSIONAL = "Professional";
    public static final String ENTERPRISE = "Enterprise";
    public static final String UNSPECIFIED_EDITION = "Unspecified Edition";

    /**
     * isInvalid gives the free, evaluation and annual terms their own rules; every other term,
     * including perpetual and the academic ones, gets the general month limit.
     */
    public static final String LICENSE_TERM_ANNUAL = "Annual";
    public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
    public static final String LICENSE_TERM_ACADEMIC_TEACHING = "Academic Teaching";
    public static final String LICENSE_TERM_ACADEMIC = "Academic";
    /**
     * isInvalid accepts this term only on the always-granted software, so a free term on any other
     * software makes the license invalid.
     */
    static final String LICENSE_TERM_FREE = "Free";

    public static final String COMMENT = "Comment";
    public static final String HARDWARE = "Hardware";
    public static final String SIGNATURE = "Signature";

    public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";
    public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";
    /**
     * Matched case-insensitively wherever a date field is read, so "never" and "NEVER" also count.
     */
    public static final String NEVER_EXPIRES = "Never";
    public static final String SERVER_USE_ALLOWED = "Allowed";
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";
    public static final String VALIDATION = "Validation";

    /**
     * Not final because clone replaces both maps with copies.
     */
    private Map<String, String> fields;
    private Map<String, String> restrictions;
    private final String signature;
    /**
     * Start of the about-to-expire window in epoch milliseconds; see the constructor for how it is
     * derived.
     */
    private final long aboutToExpiration;
    /**
     * First instant at which the license counts as expired: the start of the day after the
     * expiration date, or Long.MAX_VALUE for a license that never expires.
     */
    private final long exactExpiration;
    /**
     * Start of the day after the support expiration date, used both for the build-date check and
     * for the month limits in isValidForTooLong.
     */
    private final long supportExpiration;
    private final long buildDateInMillis;

    /**
     * A license is invalid while its support end lies more than this many months ahead of now: 3
     * for evaluation, 66 for annual, 30 for every other term.
     */
    private static final int EVALUATION_MAXIMAL_VALIDITY_IN_MONTH = 3;
    private static final int TEMPORARY_EXTENDED_ANNUAL_MAXIMAL_VALIDITY_IN_MONTH = 66;
    private static final int GENERAL_MAXIMAL_VALIDITY_IN_MONTH = 30;

    static final String ALWAYS_GRANTED_SOFTWARE = "Free Plugin";
    /**
     * Built at class initialisation through the normal constructor, so VersionInfo is consulted
     * then; its free term on the always-granted software passes isInvalid, and both dates set to
     * never keep it from expiring.
     */
    static final License ALWAYS_GRANTED_LICENSE = License.builder()
        .setSoftware(ALWAYS_GRANTED_SOFTWARE)
        .setLicenseTerm(LICENSE_TERM_FREE)
        .setLicensee("All Users")
        .setLicensedUnitCount(DEFAULT_LICENSED_UNIT_COUNT)
        .setExpirationDate(NEVER_EXPIRES)
        .setSupportExpirationDate(NEVER_EXPIRES)
        .build();

    public License clone()
        throws CloneNotSupportedException {
        // super.clone copies the signature and the four millisecond bounds; the maps are then
        // replaced with copies so that changes to one object's maps do not reach the other.
        License clone = (License)super.clone();

        clone.fields = new HashMap<>(fields);
        clone.restrictions = new HashMap<>(restrictions);

        return clone;
    }

    /**
     * @return the sorted name=value lines of the license fields and restrictions.
     */
    public String getLicenseData() {
        ArrayList<String> licenseDataElements = new ArrayList<>();
        String licenseData = "";

        //generate license data
        for (Map.Entry<String, String> nameAndValue : fields.entrySet()) {
            licenseDataElements.add(nameAndValue.getKey() + "=" + nameAndValue.getValue());
        }
        for (Map.Entry<String, String> restriction : restrictions.entrySet()) {
            licenseDataElements.add(restriction.getKey() + "=" + restriction.getValue());
        }

        //sort license data
        Collections.sort(licenseDataElements);
        for (String licenseDataElement : licenseDataElements) {
            licenseData += licenseDataElement + "\n";
        }

        return licenseData;
    }

    /**
     * @return the string representation of the license.
     */
    public String toString() {
        String licenseData = "";

        // Unlike getLicenseData this is not sorted, so lines follow HashMap iteration order.
        for (Map.Entry<String, String> nameAndValue : fields.entrySet()) {
            licenseData += nameAndValue.getKey() + ": " + nameAndValue.getValue() + "\n";
        }

        for (Map.Entry<String, String> restriction : restrictions.entrySet()) {
            licenseData += restriction.getKey() + ": " + restriction.getValue() + "\n";
        }

        return licenseData;
    }

    /**
     * @return a set containing license field names.
     */
    public Set<String> getFieldNames() {
        // Returns the map's live key-set view, so removing a name from it removes the field from
        // this license.
        return fields.keySet();
    }

    /**
     * @param fName field name
     * @return the value of a given field.
     */
    public String getFieldValue(String fName) {
        return fields.get(fName);
    }

    /**
     * @return software name
     */
    public String getSoftware() {
        return getFieldValue(SOFTWARE);
    }

    /**
     * Gets all variations of the license string. This contains a string for the software name
     * and combinations with all modules
     * For example if the software name is “Marvin” then variations are the following: 
     * - having the software name only: “Marvin”; combination with any modules: "Marvin with PK122" 
     * - any other combinations (“Marvin with JChem Screener", "Marvin with JChem Plate Reader" and so on).
     * @return all supported names for software and modules.
     */
    public Stream<String> getSoftwareAndModules() {
        String software = getSoftware();
        String modules = getRestriction(License.MODULE_RESTRICTION);
        // With no modules restriction only the bare software name is produced.
        if (modules == null) {
            return Stream.of(software);
        }
        // Example: restriction " foo ,Bar" becomes the set {foo, bar}; if MODULES contains "Foo"
        // but nothing matching "bar", the stream is "S" then "S with Foo" for software S.
        Set<String> entries = Arrays.stream(modules.split(","))
            .map(String::trim)
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
        // Matching ignores case, but the output keeps the spelling from LicenseGlobals.MODULES;
        // entries not in that list are dropped.
        Stream<String> withModules = LicenseGlobals.MODULES.stream()
            .filter(m -> entries.contains(m.toLowerCase()))
            .map(m -> canonicalNameWithModule(software, m));
        return Stream.concat(Stream.of(software), withModules);
    }
    
    public static String canonicalNameWithModule(String software, String module) {
        return software + " with " + module;
    }
    
    
    /**
     * @return license term.
     */
    public String getLicenseTerm() {
        return getFieldValue(LICENSE_TERM);
    }

    /**
     * @return licensee name.
     */
    public String getLicensee() {
        return getFieldValue(LICENSEE);
    }

    /**
     * @return licensed unit count.
     */
    public String getLicensedUnitCount() {
        return getFieldValue(LICENSED_UNIT_COUNT);
    }

    /**
     * @return expiration date.
     */
    public String getExpirationDate() {
        return getFieldValue(EXPIRATION_DATE);
    }

    /**
     * @return support expiration date.
     */
    public String getSupportExpirationDate() {
        return getFieldValue(SUPPORT_EXPIRATION_DATE);
    }

    /**
     * @return parent expiration date.
     */
    public String getParentExpirationDate() {
        return getFieldValue(PARENT_EXPIRATION_DATE);
    }

    /**
     * @return license signature.
     */
    public String getSignature() {
        return this.signature;
    }

    /**
     * @return a set containing license restriction names.
     */
    public Set<String> getRestrictionNames() {
        // Live key-set view of the restrictions map, as with getFieldNames.
        return restrictions.keySet();
    }

    /**
     * @param rName the name of a restriction
     * @return the value of a given restriction.
     */
    public String getRestriction(String rName) {
        return restrictions.get(rName);
    }

    /**
     * @return license restrictions as a single string.
     */
    public String getRestrictions() {
        StringBuilder res = new StringBuilder();

        for (Map.Entry<String, String> restriction : restrictions.entrySet()) {
            // Each entry is written as "name: value" plus a space and newline, in HashMap order.
            res.append(restriction.getKey()).append(": ").append(restriction.getValue()).append(" \n");
        }

        return res.toString();
    }

    /**
     * @return the validation state of the license at the current time.
     */
    public LicenseValidationState getValidationState() {
        // One timestamp feeds all three checks so they agree; because of the order, a license in
        // its warning window reports ABOUT_TO_EXPIRE even if it would also be invalid.
        long timeStamp = System.currentTimeMillis();
        if (isExpired(timeStamp)) {
            return LicenseValidationState.EXPIRED;
        } else if (isAboutToExpire(timeStamp)) {
            return LicenseValidationState.ABOUT_TO_EXPIRE;
        } else if (isInvalid(timeStamp)) {
            return LicenseValidationState.INVALID;
        } else {
            return LicenseValidationState.VALID;
        }
    }

    /**
     * Each of these methods reads the clock again through getValidationState.
     */
    public boolean isExpired() {
        return LicenseValidationState.EXPIRED == getValidationState();
    }

    public boolean isAboutToExpire() {
        return LicenseValidationState.ABOUT_TO_EXPIRE == getValidationState();
    }

    public boolean isInvalid() {
        return LicenseValidationState.INVALID == getValidationState();
    }

    public boolean isValid() {
        return LicenseValidationState.VALID == getValidationState();
    }

    private boolean isExpired(long timeStamp) {
        // Also expired, whatever the time, when this build's timestamp is on or after the support
        // end.
        return timeStamp >= exactExpiration || buildDateInMillis >= supportExpiration;
    }

    private boolean isInvalid(long timeStamp) {
        boolean invalid;
        switch (getLicenseTerm()) {
        case LICENSE_TERM_FREE:
            invalid = !ALWAYS_GRANTED_SOFTWARE.equals(getSoftware());
            break;
        case LICENSE_TERM_EVALUATION:
            invalid = isValidForTooLong(timeStamp, EVALUATION_MAXIMAL_VALIDITY_IN_MONTH);
            break;
        case LICENSE_TERM_ANNUAL:
            invalid = isValidForTooLong(timeStamp, TEMPORARY_EXTENDED_ANNUAL_MAXIMAL_VALIDITY_IN_MONTH);
            break;
        default:
            invalid = isValidForTooLong(timeStamp, GENERAL_MAXIMAL_VALIDITY_IN_MONTH);
        }
        return invalid;
    }

    /**
     * Example: evaluation limit 3 and support ending 5 months from now gives a shifted date 2
     * months ahead, still after now, so invalid; support ending 2 months ahead shifts to 1 month
     * ago, so not invalid.
     */
    private boolean isValidForTooLong(long timeStamp, int maximalValidityInMonth) {
        Calendar supportExpDate = Calendar.getInstance();
        supportExpDate.setTimeInMillis(supportExpiration);
        supportExpDate.add(Calendar.MONTH, -maximalValidityInMonth);
        return supportExpDate.getTimeInMillis() - timeStamp > 0;
    }

    private boolean isAboutToExpire(long timeStamp) {
        // The window runs from aboutToExpiration up to, but excluding, exactExpiration.
        return timeStamp < exactExpiration && timeStamp >= aboutToExpiration;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            License license = (License)o;

            // Only the two maps are compared; the signature plays no part.
            return this.fields.equals(license.fields) && this.restrictions.equals(license.restrictions);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.fields.hashCode();
        result = 31 * result + this.restrictions.hashCode();
        result = 31 * result + (this.signature != null ? this.signature.hashCode() : 0);
        result = 31 * result;

        return result;
    }

    @Override
    public int compareTo(License o) {
        // Ascending by support expiration, so licenses whose support never ends sort after all
        // dated ones.
        Date otherExpTime = getSupportExpirationAsDate(o);
        Date expTime = getSupportExpirationAsDate(this);
        return expTime.compareTo(otherExpTime);
    }

    public static Date getSupportExpirationAsDate(License o ) {
        String date = o.getSupportExpirationDate();
        // A never value is replaced by a fixed far-future date; any other unparsable value throws
        // RuntimeException wrapping the ParseException.
        if (date.equalsIgnoreCase(NEVER_EXPIRES)) {
            date = "3000-12-31";
        }
        SimpleDateFormat sdf = getDateFormat();
        try {
            return sdf.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public long getExpirationTime() {
        // Returns the exact expiration only while the license is usable, which is Long.MAX_VALUE
        // for one that never expires; expired or invalid gives -1.
        switch (getValidationState()) {
        case VALID:
        case ABOUT_TO_EXPIRE:
            return exactExpiration;
        case EXPIRED:
        case INVALID:
        default:
            return -1;
        }
    }
    
    static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    private License(LicenseBuilder builder) {
        // The builder's maps are taken as they are, not copied.
        this.fields = builder.fields;
        this.restrictions = builder.restrictions;
        this.signature = builder.signature;
        SimpleDateFormat sdf = getDateFormat();

        Calendar expDate = Calendar.getInstance();
        Calendar parentExpDate = Calendar.getInstance();
        Calendar supportExpDate = Calendar.getInstance();
        try {
            // Both expiration fields must be present, since equalsIgnoreCase is called on their
            // values.
            if (getExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                expDate.setTime(new Date(Long.MAX_VALUE));
                exactExpiration = Long.MAX_VALUE;
            } else {
                expDate.setTime(sdf.parse(getExpirationDate()));
                // Example: expiration date D parses to midnight at the start of D in the default
                // time zone; adding a day puts exactExpiration at the start of D+1, so the license
                // works through all of D.
                expDate.add(Calendar.DAY_OF_MONTH, 1);
                exactExpiration = expDate.getTimeInMillis();
            }
            if (getSupportExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                supportExpDate.setTime(new Date(Long.MAX_VALUE));
            } else {
                supportExpDate.setTime(sdf.parse(getSupportExpirationDate()));
                supportExpDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Unlike the other dates, the parent date gets no extra day; without the field the
            // already shifted expiration Calendar is reused.
            if (getFieldNames().contains(PARENT_EXPIRATION_DATE)) {
                if (getParentExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                    parentExpDate.setTime(new Date(Long.MAX_VALUE));
                } else {
                    parentExpDate.setTime(sdf.parse(getParentExpirationDate()));
                }
            } else {
                // This is the same object as expDate, so the later 30-day shift changes it too,
                // but exactExpiration has already been read from it.
                parentExpDate = expDate;
            }
        } catch (ParseException e) {
            generalLogger.log(System.Logger.Level.INFO, "License can not be parsed.", e);
            throw new IllegalStateException("License can not be parsed", e);
        }
        supportExpiration = supportExpDate.getTimeInMillis();

        // Other terms start warning 30 days before the parent or expiration end; an evaluation
        // license with no parent date gets aboutToExpiration equal to exactExpiration, so its
        // window is empty.
        if (!LICENSE_TERM_EVALUATION.equals(getLicenseTerm())) {
            parentExpDate.add(Calendar.DAY_OF_MONTH, -30);
        }
        aboutToExpiration = parentExpDate.getTimeInMillis();

        Calendar buildDate = Calendar.getInstance();
        buildDate.setTime(VersionInfo.getBuildTimestamp());
        buildDateInMillis = buildDate.getTimeInMillis();
    }

    public static SimpleDateFormat getDateFormat() {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe;
        // the locale is fixed to English.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }
    
    /**
     * Builder whose setters can be chained, with each setter returning the builder itself.
     */
    static class LicenseBuilder {
        private final Map<String, String> fields = new HashMap<>();
        private final Map<String, String> restrictions = new HashMap<>();
        private String signature;
        
        private LicenseBuilder() {
        }
        
        License build() {
            // The builder hands its own maps to the license, so setters called after build also
            // change that license.
            return new License(this);
        }
        
        LicenseBuilder setField(String name, String value) {
            // A second call with the same name replaces the earlier value.
            fields.put(name, value);
            return this;
        }
        
        LicenseBuilder setSoftware(String software) {
            return setField(SOFTWARE, software);
        }
        
        LicenseBuilder setLicenseTerm(String licenseTerm) {
            return setField(LICENSE_TERM, licenseTerm);
        }
        
        LicenseBuilder setLicensee(String licensee) {
            return setField(LICENSEE, licensee);
        }

        LicenseBuilder setLicensedUnitCount(String licensedUnitCount) {
            return setField(LICENSED_UNIT_COUNT, licensedUnitCount);
        }

        LicenseBuilder setExpirationDate(String expirationDate) {
            return setField(EXPIRATION_DATE, expirationDate);
        }
        
        LicenseBuilder setSupportExpirationDate(String supportExpirationDate) {
            return setField(SUPPORT_EXPIRATION_DATE, supportExpirationDate);
        }

        LicenseBuilder setParentExpirationDate(String parentExpirationDate) {
            return setField(PARENT_EXPIRATION_DATE, parentExpirationDate);
        }
        
        LicenseBuilder setSignature(String signature) {
            // Kept outside the fields map, so the signature appears in neither getLicenseData nor
            // equals.
            this.signature = signature;
            return this;
        }
        
        LicenseBuilder setRestriction(String name, String value) {
            restrictions.put(name, value);
            return this;
        }
    }
}
