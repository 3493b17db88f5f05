/*
 * Starts a host with no server URL, finds the plug-in's status-bar component and checks its
 * tooltip. It then hands a synthetic mouse press straight to every listener on that component and
 * checks the captured output for the project server page being opened. Delivering the press to the
 * listeners directly, instead of posting it, keeps the result to what those listeners do.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import javax.swing.JComponent;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: without a server URL the status-bar indicator says so, and a click on it opens the server settings page. */
class StatusBarConnectionIndicatorManagerTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void notConfiguredIndicatorOpensTheServerSettings() throws Exception {
    host = new HostFixture(root);
    Project project = host.start();
    JComponent indicator = UpsourceGlobalConfigurableTest.indicator(project);
    assertEquals("Upsource: click to configure", onEdt(indicator::getToolTipText));
    String printed = output(() -> onEdt(() -> {
      // The press has click count 1 and no modifiers, at (2,2). Every registered listener receives
      // it, so the one that handles the click is reached without the test knowing which listener
      // that is.
      for (MouseListener l : indicator.getMouseListeners()) l.mousePressed(new MouseEvent(indicator, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
      return null;
    }));
    // Passing printed as the message shows the whole captured output when the expected line is
    // missing.
    assertTrue(printed.contains("Settings: " + UpsourceBundle.message("upsource.project.configurable.display.name")), printed);
  }
}
