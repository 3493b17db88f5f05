/*
 * Opens the current review's web page in a browser. The action is enabled only when the data
 * context holds a LoadedReview. computeLink gets a connector, builds the link from the review's
 * project id and id, and passes it to the consumer supplied by OpenInBrowserAction.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.OpenInBrowserAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.UpsourceDataKeys
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.StatisticsUtil

class OpenReviewInBrowserAction : OpenInBrowserAction(UpsourceBundle.message("review.open.in.browser.description")) {

  override fun isEnabled(e: AnActionEvent, project: Project): Boolean {
    // A review of any other type, or no review at all, disables the action.
    return UpsourceDataKeys.REVIEW.getData(e.dataContext) is LoadedReview
  }

  override fun computeLink(e: AnActionEvent, project: Project, consumeLink: (String) -> Unit) {
    val review = UpsourceDataKeys.REVIEW.getData(e.dataContext) ?: return
    StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.OPEN_REVIEW_IN_BROWSER)
    // Usage is reported before the connector is requested, so it counts even when the connector
    // comes back null and consumeLink is never called.
    AuthManager.getUpsourceConnector(project, { connector ->
      connector?.let {
        val client = it.client
        consumeLink(client.inBrowserClient.getReviewLink((review as LoadedReview).projectId, review.id))
      }
    }, ProgressMode.DEAF, true)
  }
}
