package beldetia.license;

import beldetia.license.RemoteTelemetryClient.RemoteTelemetryClientResult;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends telemetry to the license server. The bulk calls answer the session ids the server took.
 */
interface TelemetryClient {

    RemoteTelemetryClientResult<String> sendUserData(JSONObject userData);

    RemoteTelemetryClientResult<List<String>> sendBulkUserData(JSONObject userData);

    RemoteTelemetryClientResult<String> sendLicenseUsage(JSONObject licenseUsage);

    RemoteTelemetryClientResult<List<String>> sendBulkLicenseUsage(JSONObject licenseUsage);
}
