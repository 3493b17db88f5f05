/*
 * Builds the content of the news feed tool window and keeps its title and feed in step with the
 * project's state. On creation it installs one non-closeable content holding an
 * `UpsourceFeedToolWindowPanel` and loads the title. It reloads the title when authorization
 * changes, when the configured project id changes, and once at startup. A tool window manager
 * listener compares each visibility state with the previous one, reloading the feed when the
 * window is shown and calling `reloadFeed(true, true)` when it is hidden. Title loading resolves a
 * connector, then fetches the project name on a background task before updating the title.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerAdapter;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.util.Collections;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceFeedToolWindowFactory implements ToolWindowFactory, DumbAware {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.feed.UpsourceFeedToolWindowFactory");
  public static final String TOOL_WINDOW_ID = "News Feed";

  @Override
  public void createToolWindowContent(@NotNull final Project project, @NotNull ToolWindow toolWindow) {
    JComponent component = toolWindow.getComponent();
    component.putClientProperty("HideIdLabel", "true");
    toolWindow.setTitle(TOOL_WINDOW_ID);
    ContentManager manager = toolWindow.getContentManager();
    final UpsourceFeedToolWindowPanel panel = new UpsourceFeedToolWindowPanel(project);
    final Content content = ContentFactory.SERVICE.getInstance().createContent(panel, "", false);
    content.setCloseable(false);
    content.setPreferredFocusableComponent(panel.getPreferredFocusedComponent());
    // Ties the panel's lifetime to the content, so disposing the content also disposes the panel.
    Disposer.register(content, panel);
    manager.addContent(content);
    // Captured before any listener is added; it seeds the visibility listener so that only real
    // transitions from this starting state trigger reloads.
    final boolean visible = toolWindow.isVisible();
    // The content is passed as the third argument, the same disposable the panel is registered
    // under.
    AuthManager.addListener(project, connector -> loadProjectNameAndUpdateToolWindowTitle(project), content);

    UpsourceProjectSettings projectSettings = UpsourceProjectSettings.getInstance(project);
    if (projectSettings != null) {
      final String projectId = projectSettings.getProjectId();
      projectSettings.addListener(new Runnable() {
        // Holds the last seen project id, so a settings change only reloads the title when the id
        // itself differs; `Comparing.equal` treats two nulls as equal.
        private String myProjectId = projectId;

        @Override
        public void run() {
          UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
          if (settings != null) {
            String newProjectId = settings.getProjectId();
            if (!Comparing.equal(newProjectId, myProjectId)) {
              myProjectId = newProjectId;
              loadProjectNameAndUpdateToolWindowTitle(project);
            }
          }
        }
      });
    }
    loadProjectNameAndUpdateToolWindowTitle(project);

    ((ToolWindowManagerEx)ToolWindowManager.getInstance(project)).addToolWindowManagerListener(new ToolWindowManagerAdapter() {
      // Previous visibility; each `stateChanged` compares against it and then stores the new
      // value.
      private boolean myState = visible;

      @Override
      public void stateChanged() {
        ToolWindow toolWindow = getToolWindow(project);
        if (toolWindow == null) return;

        boolean state = toolWindow.isVisible();
        // On hidden-to-shown, an empty feed is reloaded; otherwise only a connector is requested,
        // with a callback that does nothing.
        if (state && !myState) {
          if (panel.isFeedEmpty())
            panel.reloadFeed(false);
          else
            AuthManager.getUpsourceConnector(project, connector -> {
            }, true);
        }
        else
          if (!state && myState)
            panel.reloadFeed(true, true);
        myState = state;
      }
    });
  }

  private void loadProjectNameAndUpdateToolWindowTitle(@NotNull final Project project) {
    // If there is no connector, or no non-empty project id, the title falls back to the bare id;
    // otherwise the name is loaded in the background.
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        updateToolWindowTitle(project, null);
        return;
      }
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
      final String projectId = settings == null ? null : settings.getProjectId();
      if (projectId == null || projectId.isEmpty()) {
        updateToolWindowTitle(project, null);
        return;
      }
      Util.runInBackground(project, new SimpleTask() {
        private String myProjectName;
        @Override
        public void run() {
          // Asks for just this one id; if the result map has no entry, `myProjectName` stays null
          // and the title stays plain.
          Map<String, String> projectId2Name = connector.loadProjectNames(Collections.singletonList(projectId), new LoggingThrowableConsumer(LOG));
          myProjectName = projectId2Name.get(projectId);
        }

        @Override
        public void applyResults() {
          // Runs after the background task finishes; skipped if the project was disposed in the
          // meantime.
          if (!project.isDisposed())
            updateToolWindowTitle(project, myProjectName);
        }
      });
    }, null, false);
  }

  @Nullable
  public static ToolWindow getToolWindow(@NotNull Project project) {
    return ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
  }

  private void updateToolWindowTitle(@NotNull Project project, @Nullable String projectName) {
    ToolWindow toolWindow = getToolWindow(project);
    if (toolWindow == null || toolWindow.isDisposed())
      return;
    // For project name "Core" the title becomes "News Feed: Core"; a null or empty name gives
    // "News Feed".
    toolWindow.setTitle(TOOL_WINDOW_ID + (projectName == null || projectName.isEmpty() ? "" : ": " + projectName));
  }
}
