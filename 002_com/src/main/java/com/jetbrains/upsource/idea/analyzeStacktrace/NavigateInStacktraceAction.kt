/*
 * Base action that asks the stack trace analysis panel in the action's data context to navigate in
 * a fixed mode. The two nested subclasses fix that mode to the current version or to history.
 */
package com.jetbrains.upsource.idea.analyzeStacktrace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

abstract class NavigateInStacktraceAction(text: String, val navigationMode: OpenFilesInRevisionsManager.NavigationMode) : DumbAwareAction(text) {

  /**
   * Enabled and visible only when the context holds a panel that can navigate.
   */
  override fun update(e: AnActionEvent) {
    val panel = e.getData(AnalyzeStacktraceConsolePanel.ANALYZE_STACKTRACE_PANEL)
    e.presentation.setEnabledAndVisible(panel != null && panel.canNavigate())
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The non-null assertion relies on update having hidden the action when there is no panel.
    val panel = e.getData(AnalyzeStacktraceConsolePanel.ANALYZE_STACKTRACE_PANEL)!!
    panel.navigate(navigationMode)
  }

  class Current : NavigateInStacktraceAction("Navigate in Current Version", OpenFilesInRevisionsManager.NavigationMode.CURRENT)

  class History : NavigateInStacktraceAction("Navigate in History", OpenFilesInRevisionsManager.NavigationMode.HISTORY)
}
