// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Job 1: "Test connection" on the server settings page signs in to the URL, or to up to two of its parent paths. */
class UpsourceConnectionConfigurableServerTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  /** The page's test of one URL, with its retries; its dialogs are left out (the host has no windows here). */
  private static URI testConnection(Project project, String url) throws Exception {
    UpsourceConnectionConfigurable page = onEdt(() -> new UpsourceConnectionConfigurable(project));
    Method test = UpsourceConnectionConfigurable.class.getDeclaredMethod("doTestConnection", URI.class, Function1.class, int.class, Consumer.class);
    test.setAccessible(true);
    CompletableFuture<URI> result = new CompletableFuture<>();
    Function1<URI, Unit> callback = uri -> {
      result.complete(uri);
      return Unit.INSTANCE;
    };
    onEdt(() -> test.invoke(page, new URI(url), callback, 0, (Consumer<Throwable>)t -> {}));
    return result.get(20, TimeUnit.SECONDS);
  }

  @Test
  void testConnectionRetriesWithUpToTwoParentPaths() throws Exception {
    fixture = new ServerFixture(root);
    String url = fixture.startServer();
    fixture.acceptEula();
    Project project = fixture.startHost();
    assertEquals(URI.create(url), testConnection(project, url));
    assertEquals(URI.create(url), testConnection(project, url + "review/settings/"));
    assertNull(testConnection(project, url + "review/settings/page/"));
  }
}
