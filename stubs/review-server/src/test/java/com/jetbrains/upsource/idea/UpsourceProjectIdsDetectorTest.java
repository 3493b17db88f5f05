// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 6: the local Git repository is matched to the server project that holds its commits. */
class UpsourceProjectIdsDetectorTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  @Test
  void detectsTheServerProjectOfTheRepository() throws Exception {
    fixture = new ServerFixture(root);
    Project[] project = new Project[1];
    String printed = output(() -> project[0] = fixture.startConnected(true));
    UpsourceProjectSettings.MyState state = onEdt(() -> UpsourceProjectSettings.getInstance(project[0]).getState());
    assertEquals(fixture.repo.toURI().getPath().replaceAll("/$", ""), state.getProjectId2RootUrl().get("demo").replaceFirst("^file://", ""));
    assertEquals("/", state.getProjectId2FileIdPrefix().get("demo"));
    assertTrue(printed.contains("Project \"demo\" is selected"), printed);
  }

  @Test
  void detectsTheServerProjectOnTheFirstOpeningOfACloneWithTheSharedUrl() throws Exception {
    fixture = new ServerFixture(root);
    String url = fixture.startServer();
    fixture.acceptEula();
    Files.writeString(Files.createDirectories(fixture.repo.toPath().resolve(".idea")).resolve("upsource.xml"),
                      "<project><component name=\"UpsourceSharedProjectSettings\"><option name=\"upsourceUrl\" value=\"" + url + "\"/></component></project>");
    Project[] project = new Project[1];
    String printed = output(() -> {
      project[0] = fixture.startHost();
      waitUntil("the project is detected", () -> "demo".equals(UpsourceProjectSettings.getInstance(project[0]).getProjectId()));
      return null;
    });
    assertTrue(printed.contains("Project \"demo\" is selected"), printed);
  }
}
