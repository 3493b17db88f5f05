// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.configuration;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.impl.RangeHighlighterImpl;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.client;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.create;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 31: the plug-in's color page lists its three colors; a color set there highlights discussion lines and is kept. */
class UpsourceColorSettingsPageTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  @Test
  void colorSetOnThePageHighlightsDiscussionLinesAndIsKept() throws Exception {
    fixture = new ServerFixture(root);
    String head = fixture.commit("src/Main.java", "class Main {\n  int a;\n}\n", "Field");
    Project project = fixture.startConnected(true);
    Color color = new Color(0x336699);
    List<String> names = onEdt(() -> {
      ShowSettingsUtil.SettingsPanel settings = new ShowSettingsUtil.SettingsPanel();
      JComponent page = settings.select("Color Scheme: Upsource");
      JList<?> entries = UIUtil.findComponentOfType(page, JList.class);
      List<String> result = new ArrayList<>();
      for (int i = 0; i < entries.getModel().getSize(); i++) result.add(((AttributesDescriptor)entries.getModel().getElementAt(i)).getDisplayName());
      entries.setSelectedIndex(result.indexOf("Discussion in file"));
      JTabbedPane parts = UIUtil.findComponentOfType(page, JTabbedPane.class);
      ((JColorChooser)parts.getComponentAt(parts.indexOfTab("Background"))).setColor(color);
      settings.apply();
      return result;
    });
    assertEquals(List.of("Discussion in file", "Selected discussion in file", "Warning in diff"), names);

    Editor editor = open(project, "src/Main.java");
    create(client(project), head, 15, 21, null, "Why a?");
    waitUntil("line 2 is highlighted with the color", () -> {
      var highlighters = EditorDiscussionsBarProvider.getLineNumber2Highlighter(editor);
      return highlighters != null && highlighters.get(1) != null && color.equals(((RangeHighlighterImpl)highlighters.get(1)).attributes.getBackgroundColor());
    });

    Launcher.stop();
    fixture.startHost();
    assertEquals(color, onEdt(() -> EditorColorsManager.getInstance().getGlobalScheme().getAttributes(UpsourceColors.FILE_DISCUSSION_KEY).getBackgroundColor()));
  }
}
