/*
 * Looks up which review covers the commits selected in a VCS log, then hands off to a subclass for
 * the outcome. doActionPerformed records feature usage and asks AuthManager for a connector. With
 * a connector, it runs LoadDataForRevisionsTask under a progress indicator, passing it this action
 * and a result consumer. The consumer gets a MyResult or null. When the selected revisions belong
 * to different reviews, the user sees differentReviewsMessage. Otherwise handleNoReview or
 * handleSameReview runs.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.VcsLogActionBase
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

abstract class ReviewActionBase
protected constructor(text: String, description: String, private val feature: StatisticsUtil.Feature,
                      private val differentReviewsMessage: String) : VcsLogActionBase(text, description) {
  // A null review with isDifferent false means no revision had a review, or there were no
  // revisions at all.
  class MyReview(val review: Review?, val isDifferent: Boolean)
  class MyResult(val revisionInfos: List<VcsRevisionFullInfo>, val reviewedBranches: Collection<String>,
                                   val branchesToReview: Collection<String>, val localBranchNameToReview: String?,
                                   val review: MyReview)

  override fun doActionPerformed(e: AnActionEvent, project: Project, projectId: String,
                                 commitsProvider: () -> List<VcsRevisionFullInfo>) {
    StatisticsUtil.reportFeatureUsed(project, feature)
    /**
     * A null result, such as when no connector was obtained, ends the action with no message.
     */
    loadDataForRevisions(project, projectId, commitsProvider) { result ->
      if (result != null) {
        if (result.review.isDifferent) {
          showInfoMessage(project, differentReviewsMessage)
        } else {
          if (result.review.review == null) {
            handleNoReview(project, result)
          } else {
            handleSameReview(project, result.review.review, result.revisionInfos)
          }
        }
      }
    }
  }

  private fun loadDataForRevisions(project: Project, projectId: String, commitsProvider: () -> List<VcsRevisionFullInfo>, consumer: (MyResult?) -> Unit) {
    AuthManager.getUpsourceConnector(project, {client ->
      if (client == null) {
        consumer(null)
      } else {
        doLoadDataForRevisions(project, client, projectId, commitsProvider, consumer)
      }
    }, ProgressMode.DEAF, true)
  }

  private fun doLoadDataForRevisions(project: Project, client: UpsourceConnector, projectId: String,
                                     commitsProvider: () -> List<VcsRevisionFullInfo>, consumer: (MyResult?) -> Unit) {
    Util.runUnderProgress(project, ProgressMode.DEAF, UpsourceBundle.message("searching.for.related.review.progress"),
                          LoadDataForRevisionsTask(commitsProvider, client, projectId, project, this, consumer))
  }

  // Each revision is resolved through its mapped Upsource revision to a server review, or else
  // through the uncommitted-review lookup. The first revision's review becomes the candidate, and
  // the first later mismatch clears it and stops the loop. Example: reviews R1, R1 give (R1,
  // false); R1, null give (null, true); empty input gives (null, false).
  internal fun getReview(project: Project, client: UpsourceConnector, projectId: String, revisionInfos: Iterable<VcsRevisionId>,
                                   rev2UpsourceRev: Map<VcsRevisionId, String>): MyReview {
    var resultReview: Review? = null
    var differentReviews = false
    var isFirst = true
    for (revisionInfo in revisionInfos) {
      // A revision absent from the map gets a null rev, so it falls through to the
      // uncommitted-review lookup.
      val rev = rev2UpsourceRev[revisionInfo]
      val reviewDescriptor = rev?.let { ReviewUtil.getReviewDescriptorForRevision(client, projectId, it) }
      val review = if (reviewDescriptor == null) findReviewByUncommittedRevision(
        project, client, projectId,
        revisionInfo) else ReviewUtil.loadUpsourceReview(project, client, projectId, reviewDescriptor.reviewId)

      if (isFirst) {
        resultReview = review
        isFirst = false
      } else if (review?.id != resultReview?.id) {
        differentReviews = true
        resultReview = null
        break
      }
    }
    return MyReview(resultReview, differentReviews)
  }

  // Local uncommitted reviews are searched first. Only then is the server review id recorded by
  // the manager for that revision loaded.
  private fun findReviewByUncommittedRevision(project: Project, client: UpsourceConnector, projectId: String,
                                              revisionId: VcsRevisionId): Review? {
    val reviewVcsLogCache = findUncommittedReview(project, revisionId)
    if (reviewVcsLogCache != null) {
      return reviewVcsLogCache
    }
    val loadedReviewId = UncommittedReviewsManager.getInstance(project)?.findLoadedReviewIdByUncommittedRevision(revisionId)
    if (loadedReviewId != null) {
      return ReviewUtil.loadUpsourceReview(project, client, projectId, loadedReviewId)
    }
    return null
  }

  private fun findUncommittedReview(project: Project, revisionId: VcsRevisionId): UncommittedReview? {
    // Without an UncommittedReviewsManager there is nothing to search, so the result is null.
    val reviewsManager = UncommittedReviewsManager.getInstance(project) ?: return null
    for (review in reviewsManager.reviews) {
      // Reviews whose uncommitted revisions fail to load are skipped rather than ending the
      // search.
      val revisions = review.uncommittedRevisionsPart.loadRevisions(project)?.first ?: continue
      for (revision in revisions) {
        if (revision.vcsRevisionId == revisionId) {
          // The first review in the manager's order that contains the revision wins.
          return review
        }
      }
    }
    return null
  }

  // Called when every selected revision shares the same absent review.
  protected abstract fun handleNoReview(project: Project, result: MyResult)

  // Called when every selected revision maps to this one review.
  protected abstract fun handleSameReview(project: Project, review: Review, revisionInfos: List<VcsRevisionFullInfo>)

  internal companion object {

    internal val LOG = Logger.getInstance(ReviewActionBase::class.java)

    fun showReview(project: Project, review: Review) {
      ReviewUtil.showReviewDetailsTab(project, review, true, null)
    }

    fun showInfoMessage(project: Project, message: String) {
      // The dialog title comes from the bundle's upsource-review message.
      Messages.showInfoMessage(project, message, UpsourceBundle.message("upsource-review"))
    }
  }
}
