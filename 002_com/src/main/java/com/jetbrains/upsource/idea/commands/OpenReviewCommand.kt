/*
 * Opens a code review: inside the IDE it loads the review and shows its details, and otherwise it
 * supplies the review's link from the connector's browser client.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.reviews.ReviewUtil

class OpenReviewCommand(project: Project?, projectId: String, private val reviewId: String) : Command(project, projectId) {

  override fun getExecuteInIdeHandler(callback: (ExecuteInIdeHandler?, String?) -> Unit, force: Boolean) {
    // When there is no project, the callback gets a null handler, so no in-IDE action is offered;
    // the problem text passed back is null in both cases.
    callback(if (project == null) null else object : SimpleExecuteInIdeHandler() {
      override fun handle() {
        ReviewUtil.loadReviewAndShowDetails(project, projectId, reviewId, false, null);
      }
    }, null)
  }

  override fun buildBrowserLink(connector: UpsourceConnector): String {
    return connector.client.inBrowserClient.getReviewLink(projectId, reviewId)
  }
}
