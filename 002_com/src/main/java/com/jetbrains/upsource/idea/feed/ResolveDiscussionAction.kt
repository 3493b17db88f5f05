/*
 * Toggle action that resolves or unresolves a discussion; subclasses supply the discussion and
 * project for each event. update shows the action only when the discussion maps to a loaded one.
 * It enables the action only if a project exists, the integration is not busy and isEnabled
 * agrees. It also switches the text between resolve and unresolve. The toggle's selected state
 * mirrors the loaded discussion's resolved flag, and setSelected passes the requested state to
 * performResolve.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.discussions.Discussion
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion
import com.jetbrains.upsource.idea.util.Util
import icons.UpsourceIcons

abstract class ResolveDiscussionAction protected constructor() : ToggleAction(null, null, UpsourceIcons.RESOLVE), DumbAware {

  override fun update(e: AnActionEvent) {
    super.update(e)

    val discussion = getLoadedDiscussion(e)
    val visible = discussion != null

    val presentation = e.presentation
    presentation.isVisible = visible

    val project = getProject(e)
    presentation.isEnabled = visible && project != null && !Util.isUpsourceIntegrationBusy(project) && isEnabled(e)

    // A missing discussion counts as unresolved, so a hidden action still gets the resolve text.
    if (isResolved(discussion)) {
      presentation.text = UpsourceBundle.message("unresolve.discussion.action.text")
      presentation.description = UpsourceBundle.message("unresolve.discussion.action.description")
    }
    else {
      presentation.text = UpsourceBundle.message("resolve.discussion.action.text")
      presentation.description = UpsourceBundle.message("resolve.discussion.action.description")
    }
  }

  private fun getLoadedDiscussion(e: AnActionEvent): LoadedDiscussion? {
    val discussion = getDiscussion(e)
    return DiscussionsUtil.getLoadedDiscussion(discussion)
  }

  protected abstract fun getDiscussion(e: AnActionEvent): Discussion?

  protected abstract fun getProject(e: AnActionEvent): Project?

  protected open fun isEnabled(e: AnActionEvent): Boolean {
    return true
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    return isResolved(getLoadedDiscussion(e))
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val project = getProject(e)
    // With no project the toggle is ignored and nothing is resolved.
    if (project == null) return

    val loadedDiscussion = getLoadedDiscussion(e)
    if (loadedDiscussion != null) {
      loadedDiscussion.performResolve(project, state)
    }

  }

  private companion object {

    private fun isResolved(discussion: LoadedDiscussion?): Boolean {
      // Null discussion yields false.
      return discussion?.isResolved ?: false
    }
  }
}
