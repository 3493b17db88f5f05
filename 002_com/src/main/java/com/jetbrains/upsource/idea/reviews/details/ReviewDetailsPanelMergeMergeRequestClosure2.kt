package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle

internal object ReviewDetailsPanelMergeMergeRequestClosure2 : Function1<String, String> {

  /**
   * Builds the failure message from the given text.
   */
  override fun invoke(it: String): String {
    return UpsourceBundle.message("merge-merge-request-failed-template", it)
  }
}
