/*
 * Plain membership test on revision ids: with the set {A, B}, revision A passes and revision C
 * fails, whatever else the revision carries.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

/**
 * Predicate that keeps a revision selected only if its id was selected before; new revisions start
 * unselected.
 */
internal class PreviouslySelectedRevisionPredicate(
    private val oldSelectedRevisionIds: Set<VcsRevisionId>
) : (VcsRevisionInfo) -> Boolean {
    override fun invoke(revisionInfo: VcsRevisionInfo): Boolean =
            revisionInfo.vcsRevisionId in oldSelectedRevisionIds
}
