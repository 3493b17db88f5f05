/*
 * Sends one merge call to the server through the connector's revisions client, using the commit
 * message and merge method fixed at construction, then turns the response's sync result into
 * feedback. On success it posts an information notification, whose text the success composer
 * builds from the returned branch, and then retires the panel's merge action. A missing token
 * hands the repository URL to notifyNoToken. Every other result goes to the panel's error reporter
 * with a bundle message and the error composer. The composers and the token callback come from the
 * caller, so the same code serves pull and merge requests.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.notification.NotificationType
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.SyncResult
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.Util

/**
 * Handles the outcome of merging a pull or merge request; invoked with the connector, project id,
 * repository URL and branch to merge.
 */
internal class PullOrMergeRequestMerger(
  private val commitMessage: String,
  private val mergeMethod: String,
  private val reviewDetailsPanel: ReviewDetailsPanel,
  private val composeContentWhenSuccess: (String?) -> String,
  private val composeContentWhenError: (String) -> String,
  private val notifyNoToken: (String) -> Unit,
  private val actionController: ReviewDetailsPanel.MyMergePullOrMergeRequestActionController
): (UpsourceConnector, String, String, String) -> Unit {
  /**
   * projectId and branch go to the server; url is used only when reporting a missing token.
   */
  override fun invoke(
    connector: UpsourceConnector,
    projectId: String,
    url: String,
    branch: String
  ) {

    // A null response ends the call with no notification here, since failures inside the request
    // go to the notifying consumer.
    val mergePullRequestResponse = connector.client.revisionsClient.mergePullRequest(
      projectId, branch, commitMessage, mergeMethod,
      NotifyingThrowableConsumer(reviewDetailsPanel.project, ReviewDetailsPanel.LOG)
    ) ?: return

    // Read once, so every branch below tests the same value.
    val syncResult = mergePullRequestResponse.syncResult
    when {
      // Identity comparison, so each result must be the same SyncResult instance the client
      // returns.
      syncResult === SyncResult.OK -> {
        Util.reportNotification(reviewDetailsPanel.project,
                                "Upsource Integration",
                                composeContentWhenSuccess(mergePullRequestResponse.branch),
                                NotificationType.INFORMATION)
        // Hiding and disabling the merge action touches the UI, so it is deferred to the UI thread
        // rather than done on the calling thread.
        Util.invokeLater(Runnable {
          // Both flags are cleared, so after a successful merge the merge action is neither shown
          // nor runnable.
          actionController.visible = false
          actionController.enabled = false
          // Rebuilds the toolbar so the cleared flags take effect.
          reviewDetailsPanel.updateToolbar()
        })
      }
      // All three sync states share one not-synchronized message.
      syncResult === SyncResult.PROJECT_NOT_SYNCHRONIZED ||
        syncResult === SyncResult.COMMENT_NOT_SYNCHRONIZED ||
        syncResult === SyncResult.REVIEW_NOT_SYNCHRONIZED -> {
        // The error branches differ only in their bundle key; the panel pairs that message with
        // the error composer.
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.not-synchronized"), composeContentWhenError)
      }
      // A missing token is reported with the repository URL rather than as a merge error.
      syncResult === SyncResult.ACCESS_TOKEN_NOT_PROVIDED -> {
        notifyNoToken(url)
      }
      syncResult === SyncResult.CONNECTION_MISCONFIGURATION -> {
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.connection-misconfiguration"), composeContentWhenError)
      }
      syncResult === SyncResult.UNSUPPORTED_METHOD -> {
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.unsupported-method"), composeContentWhenError)
      }
      syncResult === SyncResult.INTERNAL_ERROR -> {
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.internal-error"), composeContentWhenError)
      }
      syncResult === SyncResult.RATE_LIMIT_EXCEEDED -> {
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.rate-limit-exceeded"), composeContentWhenError)
      }
      syncResult === SyncResult.IO_ERROR -> {
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.io-error"), composeContentWhenError)
      }
      else -> {
        // Reached by any result not listed above, including a null sync result.
        reviewDetailsPanel.reportMergePullOrMergeRequestError(UpsourceBundle.message("merge-pull-or-merge-request-error.unknown-error"), composeContentWhenError)
      }
    }
  }
}
