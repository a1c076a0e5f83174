/*
 * Sends user data and license usage to four telemetry endpoints, each call going through one post
 * helper. The helper builds a JSON POST with the session id header and a per-request timeout.
 * Single calls return the answer body as text, while bulk calls parse it into the list of
 * acknowledged session ids. Every outcome, including exceptions and interruption, becomes a
 * RemoteTelemetryClientResult holding an HTTP status or NO_RESPONSE, so callers decide by the
 * status.
 */
package beldetia.license;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts telemetry JSON to the license server. The session id goes along in the
 * {@value #SESSION_ID_HEADER} header. Failures never throw: they give a status other than 200.
 */
class RemoteTelemetryClient implements TelemetryClient {
    private static final Logger logger = Logger.getLogger("cxl.license.telemetry");
    static final String SESSION_ID_HEADER = "X-Session-Id";
    /**
     * Status of a result when no HTTP answer was read, for example a refused connection.
     */
    static final int NO_RESPONSE = -1;
    private final String sessionId;
    private final String server;
    private final Duration timeout;
    private final HttpClient httpClient;

    RemoteTelemetryClient(String sessionId, String server, int timeoutSec) {
        this.sessionId = sessionId;
        // One trailing slash is cut because every path starts with "/", so "server/" plus
        // "/telemetry/user-data" gives "server/telemetry/user-data". A second trailing slash would
        // remain.
        this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        this.timeout = Duration.ofSeconds(timeoutSec);
        // The same duration bounds the connection here and the whole request in post through
        // HttpRequest.timeout.
        this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public RemoteTelemetryClientResult<String> sendUserData(JSONObject userData) {
        return post("/telemetry/user-data", userData, Function.identity());
    }

    @Override
    public RemoteTelemetryClientResult<List<String>> sendBulkUserData(JSONObject userData) {
        return post("/telemetry/user-data/bulk", userData, RemoteTelemetryClient::readSessionIds);
    }

    @Override
    public RemoteTelemetryClientResult<String> sendLicenseUsage(JSONObject licenseUsage) {
        return post("/telemetry/license-usage", licenseUsage, Function.identity());
    }

    @Override
    public RemoteTelemetryClientResult<List<String>> sendBulkLicenseUsage(JSONObject licenseUsage) {
        return post("/telemetry/license-usage/bulk", licenseUsage, RemoteTelemetryClient::readSessionIds);
    }

    /**
     * The body is read only from a 200 answer, otherwise the response object is null.
     */
    private <T> RemoteTelemetryClientResult<T> post(String path, JSONObject data, Function<String, T> bodyReader) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(server + path))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header(SESSION_ID_HEADER, sessionId)
                .POST(HttpRequest.BodyPublishers.ofString(data.toString()))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // If a 200 answer is not the expected JSON, readSessionIds throws, and the catch below
            // turns that into NO_RESPONSE even though the server did answer.
            T body = response.statusCode() == 200 ? bodyReader.apply(response.body()) : null;
            return new RemoteTelemetryClientResult<>(response.statusCode(), body);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // it gets NO_RESPONSE.
            Thread.currentThread().interrupt();
            return new RemoteTelemetryClientResult<>(NO_RESPONSE, null);
        } catch (Exception e) {
            // Logged only at FINE with the path, so a failing server adds no noise at normal log
            // levels.
            logger.log(Level.FINE, e, () -> "Telemetry request failed: " + path);
            return new RemoteTelemetryClientResult<>(NO_RESPONSE, null);
        }
    }

    /**
     * Reads the acknowledged ids from an answer like {"sessionIds":["a","b"]}.
     */
    private static List<String> readSessionIds(String body) {
        // A missing sessionIds key or a non-string element throws here. {"sessionIds":[]} gives an
        // empty list.
        JSONArray ids = new JSONObject(body).getJSONArray("sessionIds");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            result.add(ids.getString(i));
        }
        return result;
    }

    /**
     * HTTP status of a telemetry call and what was read from its answer.
     */
    public static class RemoteTelemetryClientResult<T> {
        private final int statusCode;
        private final T responseObject;

        RemoteTelemetryClientResult(int statusCode, T responseObject) {
            this.statusCode = statusCode;
            this.responseObject = responseObject;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public T getResponseObject() {
            return responseObject;
        }
    }
}
