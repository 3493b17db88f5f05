/*
 * Creates three folders under the system directory's upsource/client_libraries. One is recorded as
 * just used through updateClientLibraryAccessTime, another gets an access time 61 days old, and
 * the third is left unrecorded. The test also stores three tokens and restarts. After the restart
 * only the recently used folder remains, and each token reads back by URL.
 */
package com.jetbrains.upsource.idea.configuration;

import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.upsource.idea.HostFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 37: tokens persist across a restart; on exit client library folders unused for 60 days (or never recorded) are removed. */
class UpsourceGlobalSettingsTest {
  /**
   * Port 1 on the loopback address is never contacted; the URL only serves as the key for the
   * tokens.
   */
  private static final String URL = "http://127.0.0.1:1/";
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void tokensPersistAndStaleClientLibrariesAreRemoved() throws Exception {
    host = new HostFixture(root);
    host.start();
    File libraries = new File(host.systemDir, "upsource/client_libraries");
    File used = new File(libraries, "used"), stale = new File(libraries, "stale"), unknown = new File(libraries, "unknown");
    // mkdirs returning true confirms that each folder is newly created.
    for (File dir : List.of(used, stale, unknown)) assertTrue(dir.mkdirs());
    onEdt(() -> {
      UpsourceGlobalSettings settings = UpsourceGlobalSettings.getInstance();
      // Only the refresh token, the third argument, is read back. The second argument is null.
      settings.setAccessToken(URL, null, "refresh");
      settings.setGithubToken(URL, "github");
      settings.setGitlabToken(URL, "gitlab");
      settings.updateClientLibraryAccessTime(used);
      // The key is the canonical path, the form the map is read by. 61 days is 61*24*3600*1000 =
      // 5,270,400,000 ms, beyond int range, so the 61L makes the product long.
      settings.getState().getClientLibraryDirPath2AccessTime().put(FileUtil.toCanonicalPath(stale.getPath()), System.currentTimeMillis() - 61L * 24 * 3600 * 1000);
      return null;
    });
    // The restart is what runs the cleanup, so the folder checks come after it.
    host.restart();
    assertTrue(used.isDirectory());
    assertFalse(stale.exists());
    assertFalse(unknown.exists());
    assertEquals(List.of("refresh", "github", "gitlab"), onEdt(() -> {
      UpsourceGlobalSettings settings = UpsourceGlobalSettings.getInstance();
      return List.of(settings.getRefreshToken(URL), settings.getGithubToken(URL), settings.getGitlabToken(URL));
    }));
  }
}
