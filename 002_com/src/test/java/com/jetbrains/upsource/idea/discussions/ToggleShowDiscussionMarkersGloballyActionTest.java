/*
 * Reads the markers' state through the companion's isSelected, runs the action registered as
 * "Upsource.ToggleShowDiscussionMarkers", and checks that the state flipped and is still flipped
 * after a restart. The test requires performAction to return true.
 */
package com.jetbrains.upsource.idea.discussions;

import com.jetbrains.upsource.idea.HostFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.nio.file.Path;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 19: the registered toggle switches the discussion markers off for all projects, and the choice survives a restart. */
class ToggleShowDiscussionMarkersGloballyActionTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void toggleIsStoredAndSurvivesARestart() throws Exception {
    host = new HostFixture(root);
    host.start();
    // Markers start out selected, so a single run of the action turns them off.
    assertTrue(ToggleShowDiscussionMarkersGloballyAction.Companion.isSelected());
    assertTrue(onEdt(() -> Launcher.performAction("Upsource.ToggleShowDiscussionMarkers")));
    assertFalse(ToggleShowDiscussionMarkersGloballyAction.Companion.isSelected());
    host.restart();
    assertFalse(ToggleShowDiscussionMarkersGloballyAction.Companion.isSelected());
  }
}
