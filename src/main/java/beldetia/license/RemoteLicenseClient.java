package beldetia.license;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Asks the license server for the licenses of a license key.
 */
class RemoteLicenseClient {

    private final String server;

    RemoteLicenseClient(String server) {
        this.server = server;
    }

    /**
     * @return the license XML the server answered with 200
     * @throws IOException on any other answer or when the server can't be reached
     */
    String getAvailableLicenses(String licenseKey) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(
                URI.create(server + "/licenses?key=" + URLEncoder.encode(licenseKey, StandardCharsets.UTF_8)))
                .GET()
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("License server answered " + response.statusCode() + ": " + server);
        }
        return response.body();
    }
}
