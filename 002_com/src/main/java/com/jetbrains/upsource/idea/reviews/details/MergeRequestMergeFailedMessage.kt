/*
 * Fills the bundle's merge-request failure template with the given text, so it fits a (String) ->
 * String slot such as the merger's error composer.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle

internal object MergeRequestMergeFailedMessage : Function1<String, String> {

  /**
   * Builds the failure message from the given text.
   */
  override fun invoke(it: String): String {
    return UpsourceBundle.message("merge-merge-request-failed-template", it)
  }
}
