/*
 * Loads the revisions of a review, then the summary diff across all of them, and picks the
 * revision where the task's file appears. Errors from both requests go to one
 * NotifyingThrowableConsumer. The chosen id, or null, reaches the caller only through
 * applyResults.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.notification.NotificationType
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

/**
 * Picks the review revision a discussion should anchor to; run computes it and applyResults hands
 * it to callback, which may receive null.
 */
internal class ComputeRevisionToAttachTask(private val connector: UpsourceConnector,
                                          private val task: CreateOrShowDiscussionAction.MyTask,
                                          private val reviewId: String,
                                          private val callback: (String?) -> Unit): SimpleTask() {

  /**
   * Stays null unless run reaches its final assignment.
   */
  private var revisionId: String? = null

  override fun run() {
    val rc = connector.client.reviewsClient
    val errorConsumer = NotifyingThrowableConsumer(task.project, CreateOrShowDiscussionAction.LOG)
    // task.projectId!! throws if the task has no project id.
    val revInfo = rc.loadRevisionsInReviewInfo(task.projectId!!, reviewId, errorConsumer)
    val revDescriptors = revInfo?.revisionDescriptors
    // A missing or empty revision list reports an error and leaves revisionId null, so callback
    // still runs with null.
    if (revDescriptors == null || revDescriptors.isEmpty()) {
      Util.reportNotification(
        task.project,
        "Upsource Request Error",
        UpsourceBundle.message("cannot.find.review.error", reviewId),
        NotificationType.ERROR
      )
      return
    }
    // Every revision id is passed to the summary diff. For example, descriptors [r1, r2] with a
    // diff entry for the file whose new revision is r2 give r2, while no matching entry gives r1.
    val revisions = revDescriptors.map { it.id }
    // A failed summary diff falls back to an empty list, which selects the first revision
    // descriptor.
    val summaryDiffInfo = rc.loadReviewSummaryDiff(task.projectId, reviewId, revisions, errorConsumer) ?: emptyList()
    // prefer the revision in which the file was last changed within the review
    val finalRevision = summaryDiffInfo.find { it.newFileId == task.fileId }
    // Falls back to the first listed revision when no diff entry matches task.fileId.
    revisionId = finalRevision?.newRevisionId ?: revDescriptors[0].id
  }

  override fun applyResults() {
    callback.invoke(revisionId)
  }
}
