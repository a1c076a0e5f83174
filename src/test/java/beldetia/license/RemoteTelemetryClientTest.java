/*
 * Runs RemoteTelemetryClient against a local JDK HTTP server to check the bulk license usage call
 * and its parsed answer. It also runs the client against a closed port to check that failures come
 * back as a status code rather than an exception.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import beldetia.license.RemoteTelemetryClient.RemoteTelemetryClientResult;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteTelemetryClientTest {

    @Test
    void bulkAnswerGivesAcknowledgedSessionIds() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler records the session header
        // and answers with two session ids.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicReference<String> sessionHeader = new AtomicReference<>();
        server.createContext("/telemetry/license-usage/bulk", exchange -> {
            sessionHeader.set(exchange.getRequestHeaders().getFirst(RemoteTelemetryClient.SESSION_ID_HEADER));
            byte[] body = "{\"sessionIds\":[\"a\",\"b\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            RemoteTelemetryClient client = new RemoteTelemetryClient("session-1",
                "http://127.0.0.1:" + server.getAddress().getPort(), 5);

            // The acknowledged ids come from the sessionIds array of the response body, in order.
            RemoteTelemetryClientResult<List<String>> result = client.sendBulkLicenseUsage(new JSONObject());

            assertEquals(200, result.getStatusCode());
            assertEquals(List.of("a", "b"), result.getResponseObject());
            assertEquals("session-1", sessionHeader.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusedConnectionGivesNon200StatusWithoutException() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port number with no listener, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        RemoteTelemetryClient client = new RemoteTelemetryClient("session-1", "http://127.0.0.1:" + closedPort, 5);

        // Both the bulk and the single user data calls report a status other than 200 without
        // throwing.
        assertNotEquals(200, client.sendBulkUserData(new JSONObject()).getStatusCode());
        assertNotEquals(200, client.sendUserData(new JSONObject()).getStatusCode());
    }
}
