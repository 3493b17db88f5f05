// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import kotlin.Pair;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.ServerFixture.connector;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: the status-bar indicator's connected, disconnected and project-not-found states, the server's project list and a rescan. */
class StatusBarConnectionIndicatorManagerServerTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private static String tooltip(Project project) {
    CustomStatusBarWidget widget = (CustomStatusBarWidget)WindowManager.getInstance().getStatusBar(project).getWidget(StatusBarConnectionIndicatorManager.WIDGET_ID);
    return widget == null ? null : widget.getComponent().getToolTipText();
  }

  private static void waitForTooltip(Project project, String prefix) throws Exception {
    waitUntil("the indicator says " + prefix, () -> String.valueOf(tooltip(project)).startsWith(prefix));
  }

  @Test
  void indicatorFollowsTheConnectionAndARescanDetectsTheProjectAgain() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(true);
    String url = fixture.server.getUrl();
    waitForTooltip(project, "Upsource Connection\nURL: " + url + "\nProject ID: demo");

    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    onEdt(() -> {
      StatusBarConnectionIndicatorManager.Companion.clearAndRunScanning(project, settings);
      return null;
    });
    waitUntil("detected again", () -> "demo".equals(settings.getProjectId()));
    waitForTooltip(project, "Upsource Connection");

    fixture.server.stop();
    waitForTooltip(project, "Upsource: click to connect to " + url);
  }

  @Test
  void repositoryTheServerLacksIsNotFoundAndTheServerProjectsAreListed() throws Exception {
    fixture = new ServerFixture(root);
    fixture.served = root.resolve("served").toFile();
    ServerFixture.init(fixture.served);
    ServerFixture.commit(fixture.served, "Other.java", "class Other {}\n", "Unrelated history");
    String url = fixture.startServer();
    fixture.acceptEula();
    Project project = fixture.startHost();
    String printed = output(() -> {
      ServerFixture.bind(project, url);
      waitUntil("the detection fails", () -> UpsourceProjectIdsDetector.getInstance(project).getLastProblem() != null);
      waitForTooltip(project, "Upsource project not found. Click to retry or choose manually.");
      return null;
    });
    assertTrue(printed.contains("Cannot find commit in Upsource: "), printed);

    UpsourceConnector connector = connector(project, true);
    List<Pair<String, String>> projects = onEdt(() -> new FullProjectsListPopup(
      "Choose", connector, StatusBarConnectionIndicatorManager.Companion.getInstance(project)).loadData(""));
    assertEquals(List.of(new Pair<>("demo", "demo")), projects);
  }
}
