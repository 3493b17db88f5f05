/*
 * Action that opens AnalyzeStacktraceDialog for the current project's Upsource project ID. It is
 * shown and enabled only when a project is open and Util.isUpsourceIntegrationAvailable returns
 * true.
 */
package com.jetbrains.upsource.idea.analyzeStacktrace;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.Util;

import icons.UpsourceIcons;

public class AnalyzeStacktraceAction extends DumbAwareAction {
  public AnalyzeStacktraceAction() {
    super("Analyze Stacktrace with Upsource...", "Detect relevant VCS revision and analyze stacktrace in context of it", UpsourceIcons.LOGO_SMALL);
  }

  @Override
  public void update(AnActionEvent e) {
    final Project project = e.getProject();
    final boolean visible = project != null && Util.isUpsourceIntegrationAvailable(project);
    e.getPresentation().setEnabledAndVisible(visible);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    // These asserts act only when assertions are enabled; otherwise a null project or null
    // settings fails with a NullPointerException on the next call.
    assert project != null;
    final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    assert settings != null;
    final String projectId = settings.getProjectId();
    assert projectId != null;
    new AnalyzeStacktraceDialog(project, projectId).show();
  }
}
