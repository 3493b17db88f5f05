/*
 * Base action that toggles a review between closed and open, with subclasses providing the review
 * and its operations handler. update keeps the action visible and switches text, description and
 * icon by the review's closed state. actionPerformed records feature usage, then asks the handler
 * to close or reopen.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import icons.UpsourceIcons

abstract class CloseOrReopenReviewActionBase : DumbAwareAction() {

    protected abstract val review: Review?

    protected abstract val reviewOperationsHandler: LoadedReviewOperationsHandler?

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        presentation.isVisible = true
        val project = e.project

        // Enabled only with a review, a handler, a project and no busy integration;
        // actionPerformed asserts the first three are non-null.
        presentation.isEnabled = review != null && reviewOperationsHandler != null &&
                project != null && !Util.isUpsourceIntegrationBusy(project)
        // A missing review counts as open, so the close texts and icon show.
        val closed = review?.isClosed ?: false
        presentation.setText(if (closed) UpsourceBundle.message("reopen.review.action.title") else UpsourceBundle.message(
                "close.review.action.title"))
        presentation.setDescription(if (closed) UpsourceBundle.message("reopen.review.action.description") else UpsourceBundle.message(
                "close.review.action.description"))
        presentation.icon = if (closed) UpsourceIcons.REOPEN else UpsourceIcons.RESOLVE
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project!!
        StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.CLOSE_REOPEN_REVIEW)
        reviewOperationsHandler!!.closeOrReopen(project, review!!.isClosed)
    }
}
