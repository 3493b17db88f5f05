/*
 * Success counterpart that fills the merge-request merged template; its nullable parameter matches
 * the merger's (String?) -> String success composer.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle

internal object MergeRequestMergedMessage : Function1<String?, String> {

  /**
   * Builds the success message; a null name is passed to the template unchanged.
   */
  override fun invoke(it: String?): String {
    return UpsourceBundle.message("merge-request-merged-template", it)
  }
}
