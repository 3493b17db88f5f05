/*
 * Drives the project server settings page through ShowSettingsUtil.SettingsPanel. apply selects
 * the page, fills its text field and check box, and applies. The tests then read back the shared
 * file, the page after a restart, and UpsourceProjectSettings. The first test follows the share
 * box: ticked writes .idea/upsource.xml in the project, and unticked removes that file while the
 * URL still survives a restart. The second test checks how typed URLs are normalised before they
 * are stored.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import static com.jetbrains.upsource.idea.HostFixture.closedAddress;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: the project's server settings page, through the host's settings panel. */
class UpsourceConnectionConfigurableTest {
  /**
   * The page title comes from the bundle, so selecting the page follows whatever text the bundle
   * gives.
   */
  private static final String PAGE = UpsourceBundle.message("upsource.project.configurable.display.name");
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  /** Types the URL, sets the share box and applies the page as OK in the settings dialog does. */
  static void apply(String url, boolean share) throws Exception {
    onEdt(() -> {
      ShowSettingsUtil.SettingsPanel settings = new ShowSettingsUtil.SettingsPanel();
      JComponent page = settings.select(PAGE);
      // findComponentOfType returns one matching component. The test therefore treats the page's
      // text field as the URL field and its check box as the share option.
      UIUtil.findComponentOfType(page, JTextField.class).setText(url);
      UIUtil.findComponentOfType(page, JCheckBox.class).setSelected(share);
      // Apply runs before dispose so the typed values are stored before the panel goes away.
      settings.apply();
      settings.dispose();
      return null;
    });
  }

  @Test
  void urlWithoutSchemeIsAppliedSharedAndKeptAfterARestart() throws Exception {
    host = new HostFixture(root);
    host.start();
    String address = closedAddress();
    apply(address, true);
    File shared = new File(host.projectDir, ".idea/upsource.xml");
    // The shared file holds the URL without the trailing slash (the closing quote follows the
    // address). The page and the settings, however, return it with a slash, as the later
    // assertions show.
    assertTrue(Files.readString(shared.toPath()).contains("value=\"https://" + address + "\""));

    host.restart();
    JComponent page = onEdt(() -> new ShowSettingsUtil.SettingsPanel().select(PAGE));
    assertEquals("https://" + address + "/", UIUtil.findComponentOfType(page, JTextField.class).getText());
    assertTrue(UIUtil.findComponentOfType(page, JCheckBox.class).isSelected());

    apply(address, false);
    // Unticking the share box deletes the project file. The restart below shows the URL is still
    // read back afterwards.
    assertFalse(shared.exists());
    Project project = host.restart();
    assertEquals("https://" + address + "/", onEdt(() -> UpsourceProjectSettings.getInstance(project).getUpsourceUrl()));
  }

  @Test
  void urlIsTrimmedGivenHttpsWhenItHasNoSchemeAndEndsWithASlash() throws Exception {
    host = new HostFixture(root);
    Project project = host.start();
    String address = closedAddress();
    for (String[] typedAndKept : new String[][]{{"  " + address + "  ", "https://" + address + "/"},
      {"http://" + address + "/review", "http://" + address + "/review/"}, {"http://" + address + "/", "http://" + address + "/"}, {"", ""}}) {
      apply(typedAndKept[0], false);
      // The typed text is the failure message, so it names the failing row.
      assertEquals(typedAndKept[1], onEdt(() -> UpsourceProjectSettings.getInstance(project).getUpsourceUrl()), typedAndKept[0]);
    }
  }
}
