/*
 * Adds an "open in browser" item to the VCS annotation gutter for the revision that last changed a
 * line. The provider makes one action per annotation. The gutter reports a line through consume,
 * and the action stores it. Both update and actionPerformed then run the same lookups on that
 * line, but only actionPerformed passes a callback that opens the revision.
 */
package com.jetbrains.upsource.idea.vcs

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.annotate.AnnotationGutterActionProvider
import com.intellij.openapi.vcs.annotate.FileAnnotation
import com.intellij.openapi.vcs.annotate.UpToDateLineNumberListener
import com.jetbrains.upsource.idea.OpenRevisionInBrowserAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import icons.UpsourceIcons

class UpsourceAnnotationGutterActionProvider : AnnotationGutterActionProvider {
  /**
   * Each annotation gets its own action instance, so the stored line number is never shared
   * between annotations.
   */
  override fun createAction(annotation: FileAnnotation): AnAction {
    return MyOpenRevisionInBrowserAction(annotation)
  }

  private class MyOpenRevisionInBrowserAction(private val annotation: FileAnnotation) : DumbAwareAction(UpsourceBundle.message("open.in.browser.action.title"),
                                                                                                        UpsourceBundle.message("revision.open.in.browser.action.description"),
                                                                                                        UpsourceIcons.OPEN_IN_BROWSER), UpToDateLineNumberListener {
    /**
     * Holds the last line passed to consume, and is -1 until one is reported.
     */
    private var lineNumber = -1

    companion object {
      private val LOG = Logger.getInstance(MyOpenRevisionInBrowserAction::class.java)
    }

    override fun update(e: AnActionEvent) {
      super.update(e)
      // The item is hidden rather than greyed out when any lookup fails.
      e.presentation.isEnabledAndVisible = checkEnabled(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
      // Repeats the lookups from update and opens the revision only when all succeed. Failures go
      // to a NotifyingThrowableConsumer built from the project and LOG.
      checkEnabled(e) { project, projectId, revisionId ->
        OpenRevisionInBrowserAction.open(project, projectId, revisionId, NotifyingThrowableConsumer(project, LOG))
      }
    }

    override fun consume(line: Int) {
      lineNumber = line
    }

    // Tells whether the annotated line has a revision that can be opened; if so, hands it to consumeWhenEnabled.
    private fun checkEnabled(e: AnActionEvent, consumeWhenEnabled: ((Project, String, VcsRevisionId) -> Unit)? = null): Boolean {
      val project = e.project ?: return false
      val projectId = UpsourceProjectSettings.getInstance(project)?.projectId ?: return false
      // A stored but empty project id counts the same as having no id.
      if (projectId.isEmpty()) return false
      val revisionNumber = annotation.getLineRevisionNumber(lineNumber) ?: return false
      val revisionDate = annotation.getLineDate(lineNumber) ?: return false
      // The revision id pairs the revision number string with the line's date in epoch
      // milliseconds.
      consumeWhenEnabled?.invoke(project, projectId, VcsRevisionId.create(revisionNumber.asString(), revisionDate.time))
      return true
    }
  }
}
