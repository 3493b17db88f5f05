/*
 * Creates a review on the server as a background task and opens its details tab on the UI thread.
 * The server-side call also receives a callback that can build a local draft review from the same
 * revisions and show it. createUpsourceReview gives up early when the project settings carry no
 * project id. createAndShowDraftReview registers the draft with UncommittedReviewsManager either
 * at once or after its tab has loaded.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

private val LOG = Logger.getInstance("#com.jetbrains.upsource.idea.reviews.CreateReviewUtil.kt")

fun createUpsourceReview(project: Project, connector: UpsourceConnector,
                         reviewTitle: String, revisions: List<RevisionInReviewInfo>,
                         isBranchReview: Boolean, upsourceBranchId: String?) {
  val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
  // A missing or empty project id is only logged at debug level, so no review is created and the
  // user is not notified.
  if (projectId == null || projectId.isEmpty()) {
    LOG.debug("project id is $projectId")
  }
  else {
    Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("creating.review.progress"), object : SimpleTask() {

      override fun run() {
        // The trailing lambda is handed to ReviewUtil as a callback that creates a draft review;
        // this task never invokes it directly.
        val review = ReviewUtil.createReviewWithUncommittedPart(project, connector, projectId, reviewTitle
            , revisions, isBranchReview, upsourceBranchId, emptyMap()) { createAndShowDraftReview(project, revisions, isBranchReview, reviewTitle) }
        if (review != null) {
          // run() executes on a background thread, so the details tab is opened through
          // invokeLater.
          Util.invokeLater { ReviewUtil.showReviewDetailsTab(project, review, true, null) }
        }
      }
    })
  }
}

private fun createAndShowDraftReview(project: Project, revisions: List<RevisionInReviewInfo>, isBranchReview: Boolean, title: String) {
  // If either lookup returns null, the draft is dropped without any message.
  val branches = ReviewUtil.getBranches(project, revisions) ?: return
  val urm = UncommittedReviewsManager.getInstance(project) ?: return

  val review = urm.createReview(title, isBranchReview, revisions, branches)
  // In unit-test mode the draft is registered immediately, with no UI; otherwise it is added only
  // after the opened tab reports that everything is loaded.
  if (ApplicationManager.getApplication().isUnitTestMode) {
    urm.addReview(review)
  }
  else {
    Util.invokeLater {
      ReviewUtil.showReviewDetailsTab(project, review, true
      ) { reviewDetailsTab -> reviewDetailsTab.executeWhenEverythingIsLoaded { urm.addReview(review) } }
    }
  }
}
