/*
 * Checkout action over all revisions in the review changes panel, which filter narrows to one
 * revision per VCS root.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.Pair
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo
import com.jetbrains.upsource.idea.vcs.support.VcsSupport

class CheckoutTopRevisionOfReviewAction(reviewChangesPanel: ReviewChangesPanel) : CheckoutRevisionOfReviewActionBase(
  UpsourceBundle.message("checkout.top.revision.action.title"),
  UpsourceBundle.message("checkout.top.revision.action.description"),
  AllIcons.Actions.CheckOut,
  reviewChangesPanel
) {
  override val revisions: List<VcsRevisionInfo> get() = reviewChangesPanel.allRevisions

  /**
   * @param pairs collection of Pair<fullRevisionInfo, vcsSupport>,
   * @return collection with only one revision for each VCS root
   */
  override fun filter(pairs: Collection<Pair<VcsRevisionFullInfo, VcsSupport<*>>>): Collection<Pair<VcsRevisionFullInfo, VcsSupport<*>>> {
    val result = mutableListOf<Pair<VcsRevisionFullInfo, VcsSupport<*>>>()
    // Holds the roots already taken. add returns false for a repeated root, so only the first pair
    // per root, in iteration order, is kept.
    val vcsRoots = HashSet<kotlin.Any?>()
    for (pair in pairs) {
      val vcsFullInfo = pair?.first
      // Pairs that are null or have a null first element are dropped. For example, pairs for roots
      // A, B, A yield the first A and then B.
      if (vcsFullInfo != null && vcsRoots.add(vcsFullInfo.root)) {
        result.add(pair)
      }
    }
    return result
  }
}
