/*
 * Error composer of type (String) -> String for pull requests, matching the merger's
 * composeContentWhenError parameter.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle

/**
 * Builds the failure text around the given error message.
 */
object PullRequestMergeFailedMessage : (String) -> String {
  override fun invoke(error: String): String = UpsourceBundle.message("merge-pull-request-failed-template", error)
}
