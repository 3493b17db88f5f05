package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

/**
 * Predicate over a revision that keeps earlier non-active marks and also marks unselected
 * revisions that aren't new, so only new or previously selected revisions come out active.
 */
internal class NonActiveRevisionPredicate(
    private val oldNonActiveRevisionIds: Set<VcsRevisionId>,
    private val oldSelectedRevisionIds: Set<VcsRevisionId>
) : (VcsRevisionInfo) -> Boolean {
    // A revision stays non-active if it was before, or if it is not new and was not selected
    override fun invoke(revisionInfo: VcsRevisionInfo): Boolean = revisionInfo.vcsRevisionId in oldNonActiveRevisionIds ||
            (!revisionInfo.isNew && revisionInfo.vcsRevisionId !in oldSelectedRevisionIds)
}
