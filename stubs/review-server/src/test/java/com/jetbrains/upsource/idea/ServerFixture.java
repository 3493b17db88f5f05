// Fixture of the IDE plug-in's tests that run against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import review.server.ReviewServer;
import standin.host.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * A Git repository {@code project} in a temporary folder, with two commits, served as project "demo" to user "alice" by the review server
 * stand-in on a free loopback port, and opened by the host stand-in headless (its folders are {@code config} and {@code system} there).
 */
public final class ServerFixture {
  static {
    System.setProperty("java.awt.headless", "true");
  }

  public final File repo, dataDir;
  /** The repository the server serves as "demo": the project's by default. */
  public File served;
  private final Path myRoot;
  public ReviewServer server;
  private boolean myHostStarted;

  public ServerFixture(Path root) throws IOException {
    myRoot = root;
    repo = root.resolve("project").toFile();
    dataDir = root.resolve("data").toFile();
    served = repo;
    init(repo);
    commit("src/Main.java", "class Main {}\n", "Add Main");
    commit("src/Util.java", "class Util {}\n", "Add Util");
  }

  static void init(File dir) throws IOException {
    dir.mkdirs();
    git(dir, "init", "-q", "-b", "main");
    git(dir, "config", "user.name", "alice");
    git(dir, "config", "user.email", "alice@example.com");
  }

  public String startServer() throws IOException {
    server = new ReviewServer(0, dataDir, Map.of("demo", served), "alice");
    server.start();
    return server.getUrl();
  }

  public Project startHost() throws Exception {
    System.setProperty("host.config", myRoot.resolve("config").toString());
    System.setProperty("host.system", myRoot.resolve("system").toString());
    Project project = Launcher.start(repo, true);
    myHostStarted = true;
    return project;
  }

  /** The server, then the host with the project bound to the server's URL; signed in (agreement accepted when asked), with "demo" detected. */
  public Project startConnected(boolean acceptEula) throws Exception {
    String url = startServer();
    if (acceptEula) acceptEula();
    Project project = startHost();
    bind(project, url);
    if (acceptEula) waitUntil("the project is detected", () -> "demo".equals(UpsourceProjectSettings.getInstance(project).getProjectId()));
    return project;
  }

  public static void bind(Project project, String url) throws Exception {
    onEdt(() -> {
      UpsourceProjectSettings.getInstance(project).update(url, null, false);
      return null;
    });
  }

  public void stop() throws Exception {
    if (myHostStarted) Launcher.stop();
    if (server != null) server.stop();
  }

  /** Accepts the end-user agreement on the server's page, as the user does in the browser. */
  public void acceptEula() throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(server.getUrl() + "~eula").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.getOutputStream().write("accept=yes".getBytes());
    assertEquals(200, connection.getResponseCode());
  }

  public String commit(String path, String text, String message) throws IOException { return commit(repo, path, text, message); }

  static String commit(File dir, String path, String text, String message) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    git(dir, "add", path);
    git(dir, "commit", "-q", "-m", message);
    return git(dir, "rev-parse", "HEAD").trim();
  }

  public static String git(File dir, String... args) throws IOException {
    List<String> command = new ArrayList<>(List.of("git", "-C", dir.getPath()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    try {
      if (process.waitFor() != 0) fail("git " + String.join(" ", args) + ": " + out);
    }
    catch (InterruptedException e) {
      throw new IOException(e);
    }
    return out;
  }

  /** Asks the project's AuthManager for a connector, as the plug-in's actions do (force: even when offline). */
  public static UpsourceConnector connector(Project project, boolean force) throws Exception {
    CompletableFuture<UpsourceConnector> result = new CompletableFuture<>();
    onEdt(() -> {
      AuthManager.getUpsourceConnector(project, result::complete, force);
      return null;
    });
    return result.get(10, TimeUnit.SECONDS);
  }
}
