/*
 * Checkout action that works on the revisions currently selected in the review changes panel, and
 * it passes no icon to the base.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

class CheckoutSelectedRevisionOfReviewAction(changesPanel: ReviewChangesPanel) : CheckoutRevisionOfReviewActionBase(
  UpsourceBundle.message("checkout.revision.action.title"),
  UpsourceBundle.message("checkout.revision.action.description"),
  null,
  changesPanel
) {
  override val revisions: List<VcsRevisionInfo> get() = reviewChangesPanel.selectedRevisions
}
