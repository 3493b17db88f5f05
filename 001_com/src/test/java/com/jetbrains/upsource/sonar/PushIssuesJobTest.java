/*
 * Checks the plug-in's post-job end to end. Each test starts an HTTP server on a free loopback
 * port that records every request and answers 200. It then runs the post-jobs through
 * ExampleScan.scan with settings pointing at that server and asserts on the recorded requests.
 * settings supplies the project demo, revision abc123 and project key app, and the expected paths
 * and file keys are built from these.
 */
package com.jetbrains.upsource.sonar;

import static com.jetbrains.upsource.sonar.ExampleScan.component;
import static com.jetbrains.upsource.sonar.ExampleScan.file;
import static com.jetbrains.upsource.sonar.ExampleScan.issue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonar.api.batch.postjob.issue.PostJobIssue;
import org.sonar.api.batch.rule.Severity;

class PushIssuesJobTest {
    /**
     * One recorded request; either header is null when the request did not send it.
     */
    record Request(String method, String path, String contentType, String authorization, String body) {}

    private HttpServer server;
    /**
     * Filled by the server's handler and read by the test after scan returns; JUnit makes a new
     * instance, and so a new list, for each test.
     */
    private final List<Request> requests = new ArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before the response is sent, so it is already in the list
            // when the post-job's call returns and the test asserts.
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Map<String, String> settings(String url) {
        Map<String, String> settings = new HashMap<>();
        settings.put(UpsourcePlugin.UPSOURCE_SERVER, url);
        settings.put(UpsourcePlugin.UPSOURCE_PROJECT, "demo");
        settings.put(UpsourcePlugin.UPSOURCE_REVISION, "abc123");
        settings.put("sonar.projectKey", "app");
        return settings;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void pushesFileIssuesAsXmlWithToken() throws Exception {
        Map<String, String> settings = settings(url());
        settings.put(UpsourcePlugin.UPSOURCE_TOKEN, "dG9rZW4=");
        ExampleScan.scan(settings, List.of(issue(file("app:src/Main.java"), 12, Severity.MAJOR, "Unused import")), true);

        assertEquals(1, requests.size());
        Request request = requests.get(0);
        assertEquals("POST", request.method());
        // The path is /~inspections/<project>/<revision>/sonar, filled from the demo and abc123
        // settings.
        assertEquals("/~inspections/demo/abc123/sonar", request.path());
        assertEquals("application/xml; charset=UTF-8", request.contentType());
        // The token setting is sent after Basic exactly as given.
        assertEquals("Basic dG9rZW4=", request.authorization());
        // The file key app:src/Main.java loses its app: project-key prefix and gains a leading
        // slash, giving /src/Main.java.
        assertEquals("<issues version=\"1\">\n    <issue>\n        <file>/src/Main.java</file>\n        <line>12</line>\n"
                + "        <message>Unused import</message>\n        <severity>MAJOR</severity>\n    </issue>\n</issues>\n", request.body());
    }

    @Test
    void skipsIssuesThatAreNotOnFilesOfTheProjectAndSendsLinelessOnesAsLineZero() throws Exception {
        // Only the last issue is on a file of project app. The first has no component, the second
        // is not a file and the third belongs to another project key.
        List<PostJobIssue> issues = List.of(
                issue(null, 1, Severity.MINOR, "no component"),
                issue(component("app", false), 2, Severity.MINOR, "on the project"),
                issue(file("other:src/A.java"), 3, Severity.MINOR, "other project"),
                issue(file("app:src/B.java"), null, Severity.BLOCKER, "whole file"));
        // The trailing slash on the url must not change the path checked below.
        ExampleScan.scan(settings(url() + "/"), issues, true);

        assertEquals(1, requests.size());
        Request request = requests.get(0);
        assertEquals("/~inspections/demo/abc123/sonar", request.path());
        // With no token setting, no Authorization header is sent.
        assertNull(request.authorization());
        assertTrue(request.body().contains("<file>/src/B.java</file>"), request.body());
        assertTrue(request.body().contains("<line>0</line>"), request.body());
        // Splitting with limit -1 yields one more piece than there are <issue> tags, so one issue
        // gives 2 pieces and a count of 1. The <issues root does not match, since a space follows
        // it.
        assertEquals(1, request.body().split("<issue>", -1).length - 1);
    }

    @Test
    void postsNothingWhenASettingIsMissingNotInIssuesModeOrNoFileIssueIsLeft() throws Exception {
        List<PostJobIssue> issues = List.of(issue(file("app:src/Main.java"), 1, Severity.INFO, "x"));
        // On the same map, each required setting is first removed and then set empty, and every
        // one of these runs must post nothing.
        for (String key : List.of(UpsourcePlugin.UPSOURCE_SERVER, UpsourcePlugin.UPSOURCE_PROJECT, UpsourcePlugin.UPSOURCE_REVISION)) {
            Map<String, String> settings = settings(url());
            settings.remove(key);
            ExampleScan.scan(settings, issues, true);
            settings.put(key, "");
            ExampleScan.scan(settings, issues, true);
        }
        // Publish mode, with every setting present.
        ExampleScan.scan(settings(url()), issues, false);
        // The only issue belongs to another project key, so no file issue is left to send.
        ExampleScan.scan(settings(url()), List.of(issue(file("other:src/Main.java"), 1, Severity.INFO, "x")), true);
        assertEquals(List.of(), requests);
    }

    @Test
    void aFailingConnectionIsLoggedNotThrown() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // scan must return normally; an exception would fail the test.
        ExampleScan.scan(settings("http://127.0.0.1:" + closedPort), List.of(issue(file("app:src/Main.java"), 1, Severity.INFO, "x")), true);
        assertEquals(List.of(), requests);
    }
}
