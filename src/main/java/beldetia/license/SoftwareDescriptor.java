package beldetia.license;

import beldetia.common.util.StringTools;

/**
 * The software that embeds the library. Licenses integrated with other software are not used.
 */
record SoftwareDescriptor(String vendor, String product) {

    static SoftwareDescriptor create(String vendor, String product) {
        return new SoftwareDescriptor(vendor, product);
    }

    boolean accepts(License license) {
        String integrated = license.getRestriction(License.INTEGRATED);
        return StringTools.isBlank(integrated) || integrated.equalsIgnoreCase(product);
    }
}
