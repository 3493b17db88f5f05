/*
 * Collects, in the background, what a review action needs for a set of local revisions: the
 * matching server revisions, the branches that contain them, and any existing review. `run` fills
 * the private fields with server and local VCS queries. `applyResults` reads only those fields and
 * hands one `MyResult`, or null, to the callback, so it is meaningful only after `run` has
 * finished. Branch lists come from the server, while a single local branch name is worked out only
 * when the server knows none of the revisions.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.project.Project
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.client.BranchDescriptor
import com.jetbrains.upsource.idea.client.FullProjectDescriptor
import com.jetbrains.upsource.idea.client.RevisionDescriptor
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

class LoadDataForRevisionsTask internal constructor(
        private val commitsProvider: () -> List<VcsRevisionFullInfo>?,
        private val connector: UpsourceConnector,
        private val projectId: String,
        private val project: Project,
        private val reviewActionBase: ReviewActionBase,
        private val callback: (result: ReviewActionBase.MyResult?) -> Unit
) : SimpleTask() {
    /**
     * Each field stays null until `run` sets it; `applyResults` treats a null here as "no result".
     */
    private var revisionInfos: List<VcsRevisionFullInfo>? = null
    private var reviewedBranches: Collection<String>? = null
    private var branchesToReview: Collection<String>? = null
    private var localBranchNameToReview: String? = null
    private var review: ReviewActionBase.MyReview? = null

    override fun run() {
        // A null from the provider returns before the assignment, so `revisionInfos` stays null
        // and the callback later gets null.
        revisionInfos = commitsProvider() ?: return
        val ids = revisionInfos!!.map { it.vcsRevisionId }
        val map = connector.findFullCommits(projectId, ids, LoggingThrowableConsumer(ReviewActionBase.LOG))
        val containingBranches = HashSet<String>()
        // Null until the first server revision is seen, then narrowed to the branches shared by
        // every revision. For example, a revision on {x, y} and one on {y, z} leave {y}.
        var branchLabels: MutableSet<String>? = null
        val vcsRevisionId2UpsourceRevisionId = HashMap<VcsRevisionId, String>()
        for ((_, value) in map) {
            for (descriptorAndProjectId in value) {
                var descriptor: RevisionDescriptor? = descriptorAndProjectId.revisionDescriptor
                // the found descriptor may come without branch information, so reload it
                if (descriptor != null && descriptor.branches.isNullOrEmpty()) {
                    descriptor = connector.client.revisionsClient.loadRevisionInfo(projectId, descriptor.id, LoggingThrowableConsumer(ReviewActionBase.LOG))
                }
                if (descriptor != null) {
                    vcsRevisionId2UpsourceRevisionId[VcsRevisionId.create(descriptor)] = descriptor.id
                    val upsourceBranches = ContainerUtil.notNullize(descriptor.branches)
                    // `containingBranches` is a union over all revisions, unlike the intersection
                    // kept in `branchLabels`.
                    containingBranches.addAll(connector.client.revisionsClient.loadRevisionBranches(projectId, descriptor.id, LoggingThrowableConsumer(ReviewActionBase.LOG)))
                    if (branchLabels == null) {
                        branchLabels = HashSet(upsourceBranches)
                    } else {
                        branchLabels.retainAll(upsourceBranches)
                    }
                }
            }
        }
        // A server without this operation yields no project descriptor, so the default branch is
        // unknown and is not removed below.
        val descriptor: FullProjectDescriptor? = try {
            connector.loadFullProjectDescriptor(projectId, NotifyingThrowableConsumer(project, ReviewActionBase.LOG))
        } catch (ignored: UnsupportedOperationException) {
            null
        }
        val defaultBranch = descriptor?.defaultBranch
        // The default branch is never offered as a branch to review.
        if (branchLabels != null && defaultBranch != null) {
            branchLabels.remove(defaultBranch)
        }

        val branches = HashMap<String, BranchDescriptor>()
        for (upsourceBranchId in containingBranches) {
            val branchDescriptor = connector.client.revisionsClient.loadBranchDetails(projectId, upsourceBranchId, NotifyingThrowableConsumer(project, ReviewActionBase.LOG))
            if (branchDescriptor != null) {
                branches[upsourceBranchId] = branchDescriptor
            }
        }
        // Branches that already carry a review id.
        reviewedBranches = branches.keys
                .filter { id -> branches[id]!!.reviewId != null }
        // Branches common to all revisions that have no review yet; empty when no revision was
        // found on the server or branch reviews are unsupported.
        branchesToReview = if (branchLabels != null && connector.supportsBranchReviews())
            branches.keys.filter { id -> branchLabels.contains(id) && branches[id]!!.reviewId == null }
        else
            emptyList()
        // Local fallback: when the server matched none of the revisions and exactly one was given,
        // the local VCS cache is asked which branches contain it.
        if (vcsRevisionId2UpsourceRevisionId.isEmpty() &&
                revisionInfos!!.size == 1 &&
                connector.supportsBranchReviews()) {
            val revisionInfo = revisionInfos!![0]
            val vcsCache = VcsCacheManager.getForFile(project, revisionInfo.root)
            if (vcsCache != null) {
                val branchesContainingRevision = vcsCache.vcsSupport.getContainingBranches(revisionInfo.commitId)
                // Only an unambiguous branch qualifies: exactly one containing branch, and not the
                // server's default branch.
                if (branchesContainingRevision.size == 1 && branchesContainingRevision.first() != defaultBranch) {
                    localBranchNameToReview = branchesContainingRevision.first()
                }
            }
        }
        review = reviewActionBase.getReview(project, connector, projectId, ids, vcsRevisionId2UpsourceRevisionId)
    }

    override fun applyResults() {
        // Null is passed when no revisions were loaded, the list is empty, or no review object
        // came back. Whenever `reviewedBranches` is set, `branchesToReview` is set too, which is
        // why `!!` holds.
        callback(
            if (revisionInfos != null && !revisionInfos!!.isEmpty() && reviewedBranches != null && review != null)
                ReviewActionBase.MyResult(revisionInfos!!, reviewedBranches!!, branchesToReview!!, localBranchNameToReview, review!!)
            else
                null
        )
    }
}
