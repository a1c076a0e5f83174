/*
 * STAND-IN for the vendor's license server, which can't be had here. It is not the real server:
 * it answers every request (license fetches and telemetry alike) with a refusal, HTTP 403, and
 * never grants, validates or returns a license.
 *
 * Start: java stubs/LicenseServerStub.java PORT
 * Then point the library at it: BELDETIA_LICENSE_SERVER_URL=http://localhost:PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Refused: this stand-in license server grants nothing.".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in license server refusing every request on http://localhost:" + port);
    }
}
