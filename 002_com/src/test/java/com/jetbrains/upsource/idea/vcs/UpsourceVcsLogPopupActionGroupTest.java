/*
 * Checks, in a host started through HostFixture, that selecting a commit in the Log tab of the
 * Version Control tool window makes two plug-in actions appear enabled in the log's context menu.
 * configure gives the project a server URL built from closedAddress() and binds an id to the
 * project folder. popup fills the action group into a fresh Swing menu and reads back each item's
 * text and enabled state. The test builds a three-commit Git repository, starts the host and waits
 * for the log table to list every commit. It then checks the menu with nothing selected, selects
 * the middle row, and polls until both items are enabled.
 */
package com.jetbrains.upsource.idea.vcs;

import static com.jetbrains.upsource.idea.HostFixture.closedAddress;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.file;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.gitRepository;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.vcs.log.VcsLogDataKeys;
import com.intellij.vcs.log.ui.VcsLogPanel;
import com.jetbrains.upsource.idea.HostFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26 from the VCS log: the log's selection reaches the plug-in's revision link actions in the log's popup. */
class UpsourceVcsLogPopupActionGroupTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  /** Sets a server URL and binds the project id "demo" to the folder, as the plug-in's project chooser does. */
  static void configure(Project project, File dir) throws Exception {
    // The URL is built before switching threads. The settings are then read, changed and reloaded
    // on the event dispatch thread through onEdt, whose lambda must return a value, hence the
    // return null.
    String url = "http://" + closedAddress();
    onEdt(() -> {
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
      UpsourceProjectSettings.MyState state = settings.getState();
      state.setUpsourceUrl(url);
      // file() looks the folder up through LocalFileSystem, so the folder must already exist when
      // configure is called.
      state.getProjectId2RootUrl().put("demo", file(dir).getUrl());
      settings.loadState(state);
      return null;
    });
  }

  /** The items of the group's popup in the component's context (call on the event dispatch thread): their texts, enabled or not. */
  static Map<String, Boolean> popup(Component component, ActionGroup group, String place) {
    JPopupMenu menu = new JPopupMenu();
    // The actions are updated against the data context of the given component, so what they show
    // depends on what that component provides, here the log's selection.
    ActionPopupMenu.fill(menu, group, place, DataManager.getInstance().getDataContext(component));
    Map<String, Boolean> items = new LinkedHashMap<>();
    // Only JMenuItem children are kept, so separators drop out. The LinkedHashMap keeps menu
    // order, and of two items with the same text only the later one's state survives.
    for (Component c : menu.getComponents()) if (c instanceof JMenuItem) items.put(((JMenuItem)c).getText(), c.isEnabled());
    return items;
  }

  @Test
  void selectedCommitEnablesTheRevisionLinkActions() throws Exception {
    host = new HostFixture(root);
    // hashes is newest first, so hashes.get(1) is the commit with the message "second".
    List<String> hashes = gitRepository(host.projectDir, "a.txt", "one\n", "first", "a.txt", "two\n", "second", "b.txt", "b\n", "third");
    Project project = host.start();
    configure(project, host.projectDir);
    JTable table = onEdt(() -> {
      ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Version Control");
      window.activate(null);
      return ((VcsLogPanel)window.getContentManager().findContent("Log").getComponent()).getTable();
    });
    ActionGroup group = (ActionGroup)ActionManager.getInstance().getAction("Vcs.Log.ContextMenu");
    // The test polls until the table holds one row per commit before it looks at the menu.
    waitUntil("the log lists the commits", () -> table.getRowCount() == 3);
    // With no row selected the popup holds no items at all, not even disabled ones.
    assertEquals(Map.of(), onEdt(() -> popup(table, group, "Vcs.Log.ContextMenu")));

    onEdt(() -> {
      // Row 1 is the middle commit; the next assertion confirms that it maps to hashes.get(1).
      table.setRowSelectionInterval(1, 1);
      return null;
    });
    // Reads the selection back through the same data context that popup uses, so a failure here
    // separates a selection problem from an action problem.
    assertEquals(hashes.get(1), onEdt(() -> VcsLogDataKeys.VCS_LOG.getData(DataManager.getInstance().getDataContext(table)))
      .getSelectedDetails().get(0).getId().asString());
    String open = UpsourceBundle.message("open.in.browser.action.title"), copy = UpsourceBundle.message("copy.revision.link.action.text");
    // An absent item gives null from get, which Boolean.TRUE.equals treats as false, so the wait
    // keeps polling until both texts are present and enabled.
    waitUntil("the link actions are enabled", () -> {
      Map<String, Boolean> items = popup(table, group, "Vcs.Log.ContextMenu");
      return Boolean.TRUE.equals(items.get(open)) && Boolean.TRUE.equals(items.get(copy));
    });
  }
}
