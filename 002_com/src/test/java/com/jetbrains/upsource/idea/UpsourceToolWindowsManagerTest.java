/*
 * Checks the availability of the two tool windows as UpsourceProjectSettings changes. configure
 * edits the state's URL and projectId-to-root map and passes the state to loadState.
 * waitForAvailability then polls each window until isAvailable matches the expected value. The
 * second test also covers unbind, and registering "Reviews" again from outside the plug-in.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static com.jetbrains.upsource.idea.HostFixture.closedAddress;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;

/** Job 7: the Reviews and News Feed tool windows are available only while the project has a server URL and a project id. */
class UpsourceToolWindowsManagerTest {
  /**
   * ToolWindowManager looks the windows up by these ids.
   */
  private static final String[] IDS = {"Reviews", "News Feed"};
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  private static void waitForAvailability(Project project, boolean available) throws Exception {
    for (String id : IDS) {
      // Availability follows a settings change later, so the helper polls. A window not yet
      // registered counts as not matching, so the wait also covers registration.
      waitUntil(id + (available ? " is available" : " is unavailable"), () -> {
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
        return window != null && window.isAvailable() == available;
      });
    }
  }

  /** Sets the settings as the plug-in's own project chooser does: the URL and the project id with its root. */
  private static void configure(Project project, String url, Map<String, String> projectIds) throws Exception {
    onEdt(() -> {
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
      UpsourceProjectSettings.MyState state = settings.getState();
      state.setUpsourceUrl(url);
      // Clearing first means a map from an earlier call never lingers; with Map.of() the map ends
      // up empty.
      state.getProjectId2RootUrl().clear();
      state.getProjectId2RootUrl().putAll(projectIds);
      settings.loadState(state);
      return null;
    });
  }

  @Test
  void windowsBecomeAvailableWhenTheProjectIsConfigured() throws Exception {
    host = new HostFixture(root);
    Project project = host.start();
    waitForAvailability(project, false);
    // The URL points at a closed address, so no server answers. Only the presence of a URL and a
    // project id decides availability.
    configure(project, "http://" + closedAddress(), Map.of("demo", host.projectDir.toURI().toString()));
    waitForAvailability(project, true);
  }

  @Test
  void urlWithoutProjectIdUnbindingAndLateRegistrationKeepThemUnavailable() throws Exception {
    host = new HostFixture(root);
    Project project = host.start();
    String url = "http://" + closedAddress();
    // A URL with an empty project map keeps both windows unavailable.
    configure(project, url, Map.of());
    waitForAvailability(project, false);
    configure(project, url, Map.of("demo", host.projectDir.toURI().toString()));
    waitForAvailability(project, true);
    onEdt(() -> {
      UpsourceProjectSettings.getInstance(project).unbind();
      return null;
    });
    waitForAvailability(project, false);
    // Registering "Reviews" again after unbinding must not make it available, which the wait that
    // follows checks.
    onEdt(() -> ((ToolWindowManagerEx)ToolWindowManager.getInstance(project)).registerToolWindow("Reviews", "bottom", null, project));
    waitForAvailability(project, false);
  }
}
