/*
 * Maps telemetry objects to org.json objects field by field: descriptors become nested objects,
 * files become their path strings and dates their ISO text. org.json's put removes the key when
 * the value is null, which is how absent values end up missing from the output.
 */
package beldetia.license;

import beldetia.license.audit.LicenseUsageEntry;

import java.io.File;

import org.json.JSONObject;

/**
 * Builds the JSON sent to the server and kept in the audit log. Null fields are left out.
 */
class TelemetryJsonUtil {

    private TelemetryJsonUtil() {
        // utility class, hide constructor
    }

    /**
     * Hardware and software are nested through the private overloads below, which return null for
     * an absent descriptor so the key is dropped.
     */
    static JSONObject getJsonObject(UserData userData) {
        JSONObject json = new JSONObject();
        json.put("hardware", getJsonObject(userData.getHardware()));
        json.put("hostName", userData.getHostName());
        json.put("software", getJsonObject(userData.getSoftware()));
        json.put("cclVersion", userData.getCclVersion());
        json.put("userName", userData.getUserName());
        json.put("cxnHome", getPath(userData.getCxnHome()));
        json.put("javaProperty", userData.getJavaProperty());
        json.put("envVariable", userData.getEnvVariable());
        json.put("serverUrlEnvVariable", userData.getServerUrlEnvVariable());
        json.put("licenseKeyEnvVariable", userData.getLicenseKeyEnvVariable());
        json.put("serverUrl", userData.getServerUrl());
        json.put("licenseKey", userData.getLicenseKey());
        json.put("licenseLogFile", getPath(userData.getLicenseLogFile()));
        json.put("licenseFiles", userData.getLicenseFiles());
        return json;
    }

    /**
     * The usage is an object of product name to its successCount and failCount, the date an ISO
     * local date-time.
     */
    static JSONObject getJsonObject(LicenseUsageEntry entry) {
        JSONObject json = new JSONObject();
        json.put("sessionId", entry.sessionId());
        json.put("licenseKey", entry.licenseKey());
        json.put("hardwareIdV1", entry.hardwareIdV1());
        json.put("hardwareIdV2", entry.hardwareIdV2());
        // LocalDateTime.toString gives ISO text that omits seconds when they are zero; for
        // example, hour 10 and minute 5 give 10:05 as the time part.
        json.put("createdDate", entry.createdDate() == null ? null : entry.createdDate().toString());
        // Built by LicenseUsageEntry.usageJson; LicenseUsageEntry.usageOf turns this object back
        // into counts.
        json.put("usage", entry.usageJson());
        return json;
    }

    private static JSONObject getJsonObject(HardwareDescriptor hardware) {
        if (hardware == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("hardwareId", hardware.getHardwareId());
        json.put("oldHardwareId", hardware.getOldHardwareId());
        json.put("vgaId", hardware.getVgaId());
        json.put("memoryId", hardware.getMemoryId());
        json.put("cpuId", hardware.getCpuId());
        json.put("hardwareInformationProviderCls", hardware.getHardwareInformationProviderCls());
        return json;
    }

    private static JSONObject getJsonObject(SoftwareDescriptor software) {
        if (software == null) {
            return null;
        }
        // A vendor or product that is null is left out, like any null value.
        return new JSONObject().put("vendor", software.vendor()).put("product", software.product());
    }

    /**
     * Keeps the path as given, so a relative file stays relative.
     */
    private static String getPath(File file) {
        return file == null ? null : file.getPath();
    }
}
