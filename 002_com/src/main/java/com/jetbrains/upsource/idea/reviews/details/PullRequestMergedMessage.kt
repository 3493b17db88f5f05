/*
 * Pull-request success composer whose (String?) -> String type fits the merger's
 * composeContentWhenSuccess parameter.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle

/**
 * Builds the success text; the branch may be null when the response carries none.
 */
object PullRequestMergedMessage : (String?) -> String {
  override fun invoke(branch: String?): String = UpsourceBundle.message("pull-request-merged-template", branch)
}
