// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules of getting a server's client library: a minimum server version, the library's API version, one download then reuse. */
class UpsourceClientsManagerTest {
  @TempDir
  Path root;
  private ServerFixture fixture;
  private final List<Throwable> errors = new CopyOnWriteArrayList<>();

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private UpsourceClientFactory factory(Project project, String url) throws Exception {
    CompletableFuture<UpsourceClientFactory> result = new CompletableFuture<>();
    onEdt(() -> {
      UpsourceClientsManager.getMainInstance().getClientFactory(project, null, url, result::complete, errors::add);
      return null;
    });
    return result.get(20, TimeUnit.SECONDS);
  }

  @Test
  void serverOlderThanTheMinimumVersionIsRefused() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startHost();
    HttpServer old = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    old.createContext("/~version", x -> {
      byte[] body = "{\"server\": \"2.0.2746\"}".getBytes();
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    old.start();
    try {
      assertNull(factory(project, "http://127.0.0.1:" + old.getAddress().getPort() + "/"));
    }
    finally {
      old.stop(0);
    }
    assertEquals(UpsourceBundle.message("incompatible.server.version.error", "2.0.2746", "2.0.2747"), errors.get(0).getMessage());
  }

  @Test
  void libraryIsDownloadedOnceAndLoadedFromItsFolderAfterARestart() throws Exception {
    fixture = new ServerFixture(root);
    String url = fixture.startServer();
    Project project = fixture.startHost();
    UpsourceClientFactory first = factory(project, url);
    assertEquals("com.jetbrains.upsource.idea.client.UpsourceClientFactoryImpl", first.getClass().getName());
    File folder = new File(first.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    assertEquals(root.resolve("system/upsource/client_libraries").toFile(), folder.getParentFile());
    File mark = new File(folder, "mark");
    assertTrue(mark.createNewFile());
    assertSame(first, factory(project, url));

    Launcher.stop();
    UpsourceClientFactory second = factory(fixture.startHost(), url);
    assertNotSame(first.getClass(), second.getClass());
    assertTrue(mark.exists());
    assertTrue(errors.isEmpty(), errors.toString());
  }

  @Test
  void libraryWithANewerApiVersionThanThePluginIsRefused() throws Exception {
    fixture = new ServerFixture(root);
    String url = fixture.startServer();
    Project project = fixture.startHost();
    String version;
    try (var in = new URL(url + "~version").openStream()) {
      version = new String(in.readAllBytes()).replaceAll(".*\"server\":\"([^\"]+)\".*", "$1");
    }
    File folder = root.resolve("system/upsource/client_libraries/" + version).toFile();
    folder.mkdirs();
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "library.jar")))) {
      jar.putNextEntry(new ZipEntry("META-INF/api_version.json"));
      jar.write("{\"version\": 37}".getBytes());
    }
    assertNull(factory(project, url));
    assertTrue(errors.get(0).getMessage().startsWith("The server client library " + version + " is newer than this plug-in"), errors.toString());
  }
}
