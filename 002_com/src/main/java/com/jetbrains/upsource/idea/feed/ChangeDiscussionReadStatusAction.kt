/*
 * Controls a single menu action that flips a loaded discussion between read and manually unread.
 * update reads the discussion's current read status from the action event and uses it to decide
 * visibility, enablement and which label to show. actionPerformed looks up the same discussion
 * again and sends the opposite state as a READ_UNREAD flag through DiscussionsUtil.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.DiscussionFlag
import com.jetbrains.upsource.idea.client.ReadStatus
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.util.Util

internal class ChangeDiscussionReadStatusAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val project = e.project

    val discussion = DiscussionsUtil.getLoadedDiscussion(e)
    val read = discussion?.discussionInFile?.read

    // A null read status covers both "no discussion loaded" and "no per-file data", and either one
    // hides the action.
    val actionVisible = project != null && read != null
    presentation.isVisible = actionVisible
    // The && short-circuits, so project!! is reached only when actionVisible is true and project
    // is therefore non-null.
    presentation.isEnabled = actionVisible && !Util.isUpsourceIntegrationBusy(project!!)

    // Only MANUALLY_UNREAD offers "mark as read". Every other non-null status offers "mark as
    // unread".
    val shouldRead = read == ReadStatus.MANUALLY_UNREAD
    presentation.text = if (shouldRead) UpsourceBundle.message("mark.discussion.as.read.action.text") else UpsourceBundle.message(
      "mark.discussion.as.unread.action.text")
    presentation.description = if (shouldRead) UpsourceBundle.message(
      "mark.discussion.as.read.action.description") else UpsourceBundle.message("mark.discussion.as.unread.action.description")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val discussion = DiscussionsUtil.getLoadedDiscussion(e) ?: return

    // The flag value is true (mark read) exactly when the status is MANUALLY_UNREAD, which matches
    // the label chosen in update.
    DiscussionsUtil.updateDiscussionFlag(project, discussion.discussionId, DiscussionFlag.READ_UNREAD,
                                         discussion.discussionInFile.read == ReadStatus.MANUALLY_UNREAD, true)
  }
}
