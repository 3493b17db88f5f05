package com.jetbrains.upsource.idea.configuration;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.jetbrains.upsource.idea.HostFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JLabel;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 31: the settings list the plug-in's color page with its three colors. */
class UpsourceColorSettingsPageTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void colorPageListsTheThreeColors() throws Exception {
    host = new HostFixture(root);
    host.start();
    JComponent page = onEdt(() -> new ShowSettingsUtil.SettingsPanel().select("Color Scheme: Upsource"));
    List<String> names = new java.util.ArrayList<>();
    for (Component c : page.getComponents()) names.add(((JLabel)c).getText().replace(" (not set)", ""));
    assertEquals(List.of("Discussion in file", "Selected discussion in file", "Warning in diff"), names);
  }
}
