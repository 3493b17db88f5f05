// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.authorization;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import review.server.ReviewServer;
import standin.host.Launcher;

import java.nio.file.Path;
import java.util.Map;

import static com.jetbrains.upsource.idea.ServerFixture.connector;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 3: signing in to the server, with its end-user agreement, and changing user; the connection's rules: offline after an error, token refresh. */
class AuthManagerTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private static String token(Project project) throws Exception {
    return onEdt(() -> AuthManager.getInstance(project).compute(c -> c == null ? null : c.getAccessToken().encode()));
  }

  @Test
  void signInNeedsTheAcceptedAgreementAndChangeUserSignsInAgain() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(false);
    waitUntil("the first sign-in is refused", () -> AuthManager.getInstance(project).isOfflineMode());
    UpsourceConnector[] refused = {null};
    String printed = output(() -> refused[0] = connector(project, true));
    assertNull(refused[0]);
    assertTrue(printed.contains(UpsourceBundle.message("eula-not-accepted.title")), printed);

    fixture.acceptEula();
    UpsourceConnector connector = connector(project, true);
    assertNotNull(connector);
    assertEquals("alice", connector.getCurrentUserInfo(t -> {}).getLogin());
    String before = token(project);

    printed = output(() -> {
      assertTrue(onEdt(() -> Launcher.performAction("Upsource.ChangeUser")));
      waitUntil("signed in again", () -> AuthManager.getInstance(project).compute(c -> c != null && !c.getAccessToken().encode().equals(before)));
      return null;
    });
    assertTrue(printed.contains("Browser: " + fixture.server.getUrl() + "~auth"), printed);
  }

  @Test
  void connectionErrorSwitchesToOfflineModeUntilTheUserConnectsAgain() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(true);
    String url = fixture.server.getUrl();
    fixture.server.stop();
    waitUntil("offline", () -> AuthManager.getInstance(project).isOfflineMode());
    assertNull(connector(project, false));

    fixture.server = new ReviewServer(Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1")), fixture.dataDir, Map.of("demo", fixture.repo), "alice");
    fixture.server.start();
    assertNull(connector(project, false));
    assertNotNull(connector(project, true));
    assertFalse(onEdt(() -> AuthManager.getInstance(project).isOfflineMode()));
  }

  @Test
  void aStoredRefreshTokenSignsInWithoutTheBrowserAndABadOneFallsBackToIt() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(true);
    String url = fixture.server.getUrl();
    String refreshToken = UpsourceGlobalSettings.getInstance().getRefreshToken(url);
    String before = token(project);

    Launcher.stop();
    Project reopened = fixture.startHost();
    String printed = output(() -> {
      assertNotNull(connector(reopened, true));
      assertNotEquals(before, token(reopened));
      return null;
    });
    assertFalse(printed.contains("Browser:"), printed);
    assertEquals(refreshToken, UpsourceGlobalSettings.getInstance().getRefreshToken(url));

    printed = output(() -> {
      onEdt(() -> {
        UpsourceGlobalSettings.getInstance().setAccessToken(url, null, "no such token");
        AuthManager.getInstance(reopened).disposeConnector();
        return null;
      });
      assertNotNull(connector(reopened, true));
      return null;
    });
    assertTrue(printed.contains("Browser: " + url + "~auth"), printed);
    assertNotEquals("no such token", UpsourceGlobalSettings.getInstance().getRefreshToken(url));
  }
}
