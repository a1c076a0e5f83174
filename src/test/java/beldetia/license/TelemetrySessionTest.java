/*
 * Starts a loopback HTTP server that records each request as path plus body. It answers 403, or
 * 200 with a JSON body once a test sets acknowledgement. TelemetrySession then runs in child JVMs
 * whose user.home and license server settings point at a temporary directory and that server. The
 * tests check which settings source wins and where checks are recorded: audit.log, or an H2
 * database when H2 is on the class path. They also check that the backlog is forwarded and kept
 * until the server acknowledges session ids, and that disabled telemetry writes and sends nothing.
 */
package beldetia.license;

import beldetia.license.audit.AuditLogStorage;
import beldetia.license.audit.LicenseUsageRepository;
import beldetia.license.audit.UserDataRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs TelemetrySession in JVMs of their own against a license server on a localhost port that
 * refuses, as the stand-in does, unless a test lets it acknowledge session ids.
 */
class TelemetrySessionTest {

    @TempDir
    Path home;
    private HttpServer server;
    /**
     * Concurrent queue, because the server's handler threads add while the test thread reads.
     */
    private final ConcurrentLinkedQueue<String> requests = new ConcurrentLinkedQueue<>();
    /**
     * volatile, so a value set by the test thread is seen by the handler thread; null means
     * refuse.
     */
    private volatile String acknowledgement;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which serverUrl reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestURI() + " " + body);
            byte[] answer = acknowledgement == null ? new byte[0] : acknowledgement.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the HTTP server there is no body; 0 would select chunked
            // encoding instead.
            exchange.sendResponseHeaders(acknowledgement == null ? 403 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String serverUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private Path dotDir() {
        return home.resolve(".beldetia");
    }

    private String run(boolean withH2, Map<String, String> env, String... args) throws Exception {
        // Drops class-path entries containing "h2" unless withH2 is set, so the child has no H2
        // and records to the audit log file.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> withH2 || !entry.contains("h2"))
                .collect(Collectors.joining(File.pathSeparator));
        // user.home moves the dot directory into the temporary directory. The system properties
        // set the server URL and the key jvm-key, which the first test expects to win over the
        // file and environment values.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "-Duser.home=" + home, "-Dbeldetia.license.server.url=" + serverUrl(),
                "-Dbeldetia.license.server.key=jvm-key"));
        command.add(TelemetrySession.class.getName());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removes inherited BELDETIA_ variables so the surrounding environment can't change the
        // outcome. The test's own variables are added afterwards.
        builder.environment().keySet().removeIf(name -> name.startsWith("BELDETIA_"));
        builder.environment().putAll(env);
        Process process = builder.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe. Error
        // output is merged into it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program exits by itself");
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    private static String sessionOf(String output) {
        // Captures the session id of the usage line that shows one success for one product and one
        // refusal for the other, the result of a check run.
        Matcher matcher = Pattern.compile("usage (\\w+) Free Plugin=1/0 Marvin Beans=0/1").matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    @Test
    void checksAreStoredInTheAuditLogFileAndForwardedLater() throws Exception {
        Files.createDirectories(dotDir());
        // The file names port 1 with file-key and the environment names port 2 with env-key.
        // Requests reaching this server with jvm-key therefore show that the system properties
        // take precedence.
        Files.writeString(dotDir().resolve(LicenseManagerProperties.LICENSE_MANAGER_FILE),
                "server=http\\://localhost\\:1\nlicense-key=file-key\n");
        run(false, Map.of("BELDETIA_LICENSE_SERVER_URL", "http://localhost:2", "BELDETIA_LICENSE_SERVER_KEY", "env-key"), "check");

        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/licenses?key=jvm-key")), requests.toString());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/telemetry/user-data ")), requests.toString());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/telemetry/license-usage ")), requests.toString());
        assertTrue(Files.exists(dotDir().resolve("audit.log")));
        assertFalse(Files.exists(dotDir().resolve("audit")));

        String stored = run(false, Map.of(), "dump");
        String session = sessionOf(stored);
        assertTrue(stored.contains("userData " + session + " jvm-key"), stored);

        // The server still refuses, so the bulk requests go out but nothing is deleted.
        forwardBacklog();
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/telemetry/user-data/bulk ") && r.contains(session)), requests.toString());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/telemetry/license-usage/bulk ") && r.contains(session)), requests.toString());
        assertEquals(stored, run(false, Map.of(), "dump"), "refused entries stay");

        // Once the server acknowledges the session id, the backlog run deletes that session's
        // entries and dump prints nothing.
        acknowledgement = "{\"sessionIds\":[\"" + session + "\"]}";
        forwardBacklog();
        assertEquals("", run(false, Map.of(), "dump"));
    }

    /**
     * A later session's backlog run over the audit log file in the same dot directory.
     */
    private void forwardBacklog() throws Exception {
        // The same file name under the same dot directory as the child used, with session id
        // "later", so the child's entries belong to another session.
        TelemetryFileHandler file = new TelemetryFileHandler(dotDir().toString(), TelemetryPropertiesProvider.AUDIT_FILE_NAME);
        UserDataRepository userData = new FileUserDataRepository(file, new JsonKeyValueChecksumCalculator());
        LicenseUsageRepository usages = new FileLicenseUsageRepository("later", file, new JsonKeyValueChecksumCalculator());
        List<ExecutorService> started = new ArrayList<>();
        TelemetryExecutors executors = new TelemetryExecutors.TelemetryExecutorsBuilder()
                .setExecutorServiceSupplier(() -> {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    started.add(executor);
                    return executor;
                })
                .build();
        OnlineTelemetryService service = new OnlineTelemetryService(() -> "jvm-key", "later",
                new RemoteTelemetryClient("later", serverUrl(), 5), 5, 10, new AuditLogStorage() {
                    @Override
                    public LicenseUsageRepository licenseUsages() {
                        return usages;
                    }

                    @Override
                    public UserDataRepository userData() {
                        return userData;
                    }
                }, executors);
        service.collectLocaleUserData();
        service.collectLocaleLicenseUsage();
        // The supplier recorded every executor the service obtained. awaitTermination returns true
        // only after each was shut down and its task finished, so this also waits for the sends.
        for (ExecutorService executor : started) {
            assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void checksAreStoredInTheDatabaseWithH2() throws Exception {
        run(true, Map.of(), "check");
        // With H2 on the class path, storage goes to audit/audit_log.mv.db instead of audit.log.
        assertFalse(Files.exists(dotDir().resolve("audit.log")));
        assertTrue(Files.exists(dotDir().resolve("audit").resolve("audit_log.mv.db")));
        String stored = run(true, Map.of(), "dump");
        assertTrue(stored.contains("userData " + sessionOf(stored) + " jvm-key"), stored);
    }

    @Test
    void disabledTelemetryWritesNothing() throws Exception {
        Files.createDirectories(dotDir());
        Files.writeString(dotDir().resolve(LicenseManagerProperties.LICENSE_MANAGER_FILE),
                LicenseManagerProperties.TELEMETRY_ENABLED + "=true\n");
        // The environment variable's false overrides the file's true.
        run(false, Map.of(LicenseManagerProperties.TELEMETRY_ENABLED_ENVIRONMENT_VARIABLE, "false"), "check");
        assertFalse(Files.exists(dotDir().resolve("audit.log")));
        assertFalse(Files.exists(dotDir().resolve("audit")));
        assertTrue(requests.stream().noneMatch(r -> r.startsWith("/telemetry")), requests.toString());
    }

    @Test
    void settingsAreSaved() throws Exception {
        // Runs in the test JVM, not a child, so the file goes under this JVM's own user.home. The
        // check expects the properties-file escaping of colons in the server URL.
        LicenseManagerProperties.getInstance().save();
        String saved = Files.readString(new File(System.getProperty("user.home"), ".beldetia/" + LicenseManagerProperties.LICENSE_MANAGER_FILE).toPath());
        assertTrue(saved.contains("server=http\\://localhost\\:9"), saved);
    }
}
