/*
 * Fills in ReviewActionBase with its texts and usage-statistics feature, plus two outcomes. When
 * no review is found it shows an info message, and when a single review matches it opens that
 * review.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo

class GoToReviewAction : ReviewActionBase(UpsourceBundle.message("goto-review-action.text"), UpsourceBundle.message("goto-review-action.description"),
                                          StatisticsUtil.Feature.GOTO_REVIEW, UpsourceBundle.message("goto-review-action.different-reviews")) {

  /**
   * The result argument is not used here; only a fixed message is shown.
   */
  override fun handleNoReview(project: Project, result: MyResult) {
    showInfoMessage(project, UpsourceBundle.message("goto-review-action.no-review"))
  }

  override fun handleSameReview(project: Project, review: Review, revisionInfos: List<VcsRevisionFullInfo>) {
    showReview(project, review)
  }
}
