/*
 * Shows a toggle that stars or unstars the discussion loaded in the action event. isSelected reads
 * the current star flag, and setSelected forwards the new toggle state to DiscussionsUtil as a
 * STAR flag. update hides the toggle when there is no project or no loaded discussion.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.DiscussionFlag
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.util.Util

internal class ChangeDiscussionStarStatusAction : ToggleAction(UpsourceBundle.message("subscribe.discussion.action.text"),
                                                               UpsourceBundle.message("subscribe.discussion.action.description"),
                                                               null),
                                                  DumbAware {

  override fun update(e: AnActionEvent) {
    // The base ToggleAction update runs first, so it can record the selected state before
    // visibility and enablement are overridden below.
    super.update(e)
    val project = e.project
    val actionVisible = project != null && DiscussionsUtil.getLoadedDiscussion(e) != null
    e.presentation.isVisible = actionVisible
    // project!! is evaluated only after actionVisible has confirmed project is non-null.
    e.presentation.isEnabled = actionVisible && !Util.isUpsourceIntegrationBusy(project!!)
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    val discussion = DiscussionsUtil.getLoadedDiscussion(e)
    // With no loaded discussion, or no per-file data, the toggle reports itself as unselected.
    return discussion?.discussionInFile?.star ?: false
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val project = e.project ?: return
    val discussion = DiscussionsUtil.getLoadedDiscussion(e) ?: return
    // state is the value the toggle is switching to, and it is passed on as the new STAR flag.
    DiscussionsUtil.updateDiscussionFlag(project, discussion.discussionId, DiscussionFlag.STAR, state, true)
  }
}
