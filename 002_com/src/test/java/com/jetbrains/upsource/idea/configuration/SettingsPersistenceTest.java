/*
 * Starts and restarts the host with untouched settings and checks that neither the project's .idea
 * folder nor the global options/upsource.xml exists. It then changes the project state and the
 * global settings in one block, restarts, and reads every value back as one list. A single
 * assertion therefore compares all of them in order.
 */
package com.jetbrains.upsource.idea.configuration;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.HostFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.jetbrains.upsource.idea.HostFixture.closedAddress;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The settings round trip: default states write no file; changed project and global states read back the same after a restart. */
class SettingsPersistenceTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void defaultsWriteNothingAndChangedStatesReadBackTheSame() throws Exception {
    host = new HostFixture(root);
    host.start();
    // The restart closes the project, so any save on close has happened before the checks that no
    // file was written.
    Project project = host.restart();
    assertFalse(new File(host.projectDir, ".idea").exists());
    assertFalse(new File(host.configDir, "options/upsource.xml").exists());

    String url = "http://" + closedAddress() + "/";
    String rootUrl = host.projectDir.toURI().toString();
    onEdt(() -> {
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
      UpsourceProjectSettings.MyState state = settings.getState();
      state.setUpsourceUrl(url);
      // Two ids share the root. Reading "other" back shows every map entry persists, not just the
      // chosen one.
      state.getProjectId2RootUrl().putAll(Map.of("demo", rootUrl, "other", rootUrl));
      state.getProjectId2FileIdPrefix().put("demo", "/sub/");
      // After the restart getProjectId gives "demo", and getFileIdPrefix gives "/sub/", the prefix
      // stored for that id.
      state.setChosenProjectId("demo");
      state.setChooseReviewCommitOptionByDefault(true);
      settings.loadState(state);
      // The global state is edited in place without loadState, and the change still survives the
      // restart.
      UpsourceGlobalSettings.getInstance().getState().setNotificationTypes(Set.of("COMMENTS"));
      // The token is keyed by the URL, so it is read back below with the same url.
      UpsourceGlobalSettings.getInstance().setGithubToken(url, "token");
      return null;
    });
    Project reopened = host.restart();
    // The expected values follow the order of the list built below: URL, id, prefix, other root,
    // commit option, notification set, token.
    assertEquals(List.of(url, "demo", "/sub/", rootUrl, true, Set.of("COMMENTS"), "token"), onEdt(() -> {
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(reopened);
      UpsourceGlobalSettings global = UpsourceGlobalSettings.getInstance();
      return List.of(settings.getUpsourceUrl(), settings.getProjectId(), settings.getFileIdPrefix(), settings.getState().getProjectId2RootUrl().get("other"),
                     settings.getState().isChooseReviewCommitOptionByDefault(), global.getState().getNotificationTypes(), global.getGithubToken(url));
    }));
  }
}
