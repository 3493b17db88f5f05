/*
 * Reacts to the loaded revision data for the "review changes" action. If no review covers the
 * revisions, it opens the create-or-attach dialog with the candidate branches. If all of them
 * belong to one review, it asks whether to open that review or detach the revisions from it.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

class ReviewChangesAction : ReviewActionBase(UpsourceBundle.message("review-changes-action.text"), UpsourceBundle.message("review-changes-action.description"),
        StatisticsUtil.Feature.REVIEW_CHANGES, UpsourceBundle.message("review-changes-action.different-reviews")) {

    override fun handleNoReview(project: Project, result: MyResult) {
        CreateOrAttachReviewDialog.showDialog(project,
                result.revisionInfos, result.reviewedBranches, result.branchesToReview, result.localBranchNameToReview)
    }

    override fun handleSameReview(project: Project, review: Review, revisionInfos: List<VcsRevisionFullInfo>) {
        gotoReviewOrDetachRevisions(project, review, revisionInfos.map { it.vcsRevisionId })
    }

    /**
     * Button indices depend on `supportDetach`. Go-to is always 0, detach is 1 only when
     * supported, and Cancel is last, at 2 or 1.
     */
    private fun gotoReviewOrDetachRevisions(project: Project, review: Review, revisionIds: List<VcsRevisionId>) {
        val supportDetach = review.operationsHandler.supportEditingRevisions()

        val actions = ArrayList<String>()
        actions.add(UpsourceBundle.message("review-changes.goto-button"))
        if (supportDetach) {
            actions.add(UpsourceBundle.message("review-changes.detach-button"))
        }
        actions.add(CommonBundle.getCancelButtonText())

        val r = Messages.showDialog(project, UpsourceBundle.message("review-changes.revisions-attached-to-review", review.id),
                UpsourceBundle.message("upsource-review"), actions.toTypedArray(), 0, Messages.getQuestionIcon())

        // Any other return value, including Cancel, does nothing.
        if (r == 0) {
            StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.GOTO_REVIEW_FROM_REVISIONS)
            ReviewActionBase.showReview(project, review)
        } else if (supportDetach && r == 1) {
            StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.DETACH_REVISIONS_FROM_REVIEW)
            // All the given revision ids are removed from the review in one call.
            review.operationsHandler.removeRevisionsFromReview(project, revisionIds, null)
        }
    }
}
