/*
 * Posts a new discussion for a local selection. run fetches the file content at the chosen review
 * revision, maps the local selected range onto that content, builds an anchor, and creates the
 * discussion. Each failing step reports its own error notification. applyResults runs after run
 * and either calls successCallback or saves the text as a draft through the task.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.notification.NotificationType
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

/**
 * Creates a discussion on the review; if creation does not succeed, applyResults keeps the text as
 * a draft instead.
 */
internal class CreateDiscussionTask(private val connector: UpsourceConnector,
                           private val task: CreateOrShowDiscussionAction.MyTask,
                           private val revisionId: String,
                           private val reviewId: String?,
                           private val text: String,
                           private val successCallback: () -> Unit,
                           private val udm: UncommittedDiscussionsManager): SimpleTask() {

  /**
   * Set only by run's last step and read by applyResults to choose between the callback and the
   * draft.
   */
  private var success = false

  override fun run() {
    val fileId = task.fileId
    // The !! calls assume the task already has a project and file id; a missing one throws.
    val fileHandle = connector.getFileContent(task.projectId!!, revisionId, fileId!!)
    // Every early return leaves success false, so the text is saved as a draft.
    if (fileHandle == null) {
      // The message names the file id that could not be fetched at this revision.
      Util.reportNotification(
        task.project,
        "Upsource Request Error",
        UpsourceBundle.message("cannot.find.file.error", task.fileId),
        NotificationType.ERROR
      )
      return
    }
    val textRange = task.textRange
    // map the local selection onto the file content of the review revision
    val textRangeInfo =
      DiscussionsUtil.interpolateTextRange(textRange!!, task.localFileText!!, fileHandle)
    // A null or empty mapped range means the selection could not be placed in the revision
    // content, so no anchor is created.
    if (textRangeInfo == null || textRangeInfo.isEmpty) {
      Util.reportNotification(
        task.project,
        "Upsource Request Error",
        UpsourceBundle.message("cannot.compute.range.for.discussion.error"),
        NotificationType.ERROR
      )
      return
    }
    val discussionsClient = connector.client.discussionsClient
    // The anchor pins the discussion to the file id, the review revision and the mapped range,
    // rather than to the local selection.
    val anchor = discussionsClient.createAnchor()
    anchor.fileId = task.fileId
    anchor.revisionId = revisionId
    anchor.textRange = textRangeInfo
    // reviewId is passed as given and may be null.
    val discussionDescription =
      discussionsClient.createDiscussion(task.projectId, anchor, reviewId, text, NotifyingThrowableConsumer(task.project, CreateOrShowDiscussionAction.LOG))
    // Only a non-null description counts as success; server errors go to the notifying consumer
    // and lead to a draft.
    if (discussionDescription != null) {
      success = true
    }
  }

  override fun applyResults() {
    if (success) {
      successCallback.invoke()
    } else {
      // The draft keeps the same text and reviewId that were given to this task.
      task.setDraftDiscussion(udm, text, reviewId)
    }
  }
}
