/*
 * Checks out, in the local repositories, the revisions that a review covers. update shows the
 * action only when some VCS root supplies a checkout handler, and enables it when the subclass
 * supplies revisions. When run, the action looks up the revision ids locally. Any missing ids
 * produce an error notification, which can carry a link that fetches from the server and retries
 * once. When every id is found, each revision gets a checkout handler from its VCS support, and
 * the handlers run only if none of the filtered revisions lacked one.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.LocalFilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo
import com.jetbrains.upsource.idea.vcs.support.VcsSupport

import javax.swing.Icon
import javax.swing.event.HyperlinkEvent

abstract class CheckoutRevisionOfReviewActionBase(private val actionText: String?,  description: String?,  icon: Icon?, protected val reviewChangesPanel: ReviewChangesPanel) : DumbAwareAction(actionText, description, icon) {
    override fun update(e: AnActionEvent) {
        // Visibility depends on VCS capability, while enablement depends on the current selection,
        // so the action can be visible but greyed out.
        e.presentation.isVisible = supportedBySomeVcs()
        e.presentation.isEnabled = !revisions.isEmpty()
    }

    private fun supportedBySomeVcs(): Boolean {
        val project = reviewChangesPanel.project
        // The default handler passed in may be null when UpdateFiles is disabled for that root;
        // whatever getCheckoutRevisionHandler returns for it decides support.
        return VcsCacheManager.getForAllRoots(project).values.any {
            it.vcsSupport.getCheckoutRevisionHandler(getDefaultCheckoutRevisionHandler(project, it.vcsRoot)) != null
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The first attempt may offer a fetch link.
        doPerform(true)
    }

    /**
     * The fetch retry calls this with suggestToFetch false, so a second miss shows the error
     * without another link and cannot loop through repeated fetches.
     */
    internal fun doPerform(suggestToFetch: Boolean) {
        if (revisions.isEmpty()) return

        val revIds = revisions.map { it.vcsRevisionId }
        val project = reviewChangesPanel.project
        VcsCacheManager.findRevisionsLocallyUnderProgress(project, revIds, ProgressMode.DEAF) {
            // A null lookup result ends the action without any message.
            if (it == null) return@findRevisionsLocallyUnderProgress

            // For example, revIds [a, b, c] with a found map of {a, c} gives missing [b], which
            // chooses the singular message naming the shortened id of b.
            val missingRevIds = ContainerUtil.subtract(revIds, it.keys)
            if (!missingRevIds.isEmpty()) {
                var errorMessage = if (missingRevIds.size == 1)
                    UpsourceBundle.message("cannot.load.local.revision.error", UpsourceRevisionsUtil.shortenCommitId(missingRevIds.first().commitId))
                else
                    UpsourceBundle.message("cannot.load.local.revisions.error",
                            StringUtil.join(missingRevIds.map { UpsourceRevisionsUtil.shortenCommitId(it.commitId) }, ", "))

                // The negated none means any root is a DVCS, and the link is added only on the
                // first attempt.
                if (suggestToFetch && !VcsCacheManager.getForAllRoots(project).values.none { it.isDvcs }) {
                    errorMessage += "<br><a href=\"fetch\">Fetch and Try Again</a>"
                }

                Util.reportNotification(project, "VCS Error", errorMessage, NotificationType.ERROR,
                        object : NotificationListener.Adapter() {
                            override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
                                // Expiring the notification first keeps the link from starting a
                                // second fetch.
                                notification.expire()
                                // The Boolean from fetch is ignored, so the retry runs even after
                                // a failed fetch.
                                fetch(project, missingRevIds) { doPerform(false) }
                            }
                        })
                return@findRevisionsLocallyUnderProgress
            }

            // Every id was found at this point, so mapNotNull keeps one pair per id in the order
            // of revIds.
            checkoutRevisions(project, revIds.mapNotNull(it::get))
        }
    }

    /**
     * Reports false through callback, without starting work, when there is no connector or the
     * project has no Upsource project id; otherwise the background task takes over the callback.
     */
    internal fun fetch(project: Project,  revIds: Iterable<VcsRevisionId>, callback: (Boolean) -> Unit) {
        AuthManager.getUpsourceConnector(project, Consumer { connector ->
            if (connector == null) {
                callback(false)
                return@Consumer
            }

            val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
            if (projectId.isNullOrEmpty()) {
                callback(false)
                return@Consumer
            }

            Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("fetching.progress"),
                    CheckoutRevisionOfReviewActionBaseFetchTask(this, projectId!!, connector, revIds, project, callback))
        }, true)
    }

    protected abstract val revisions: List<VcsRevisionInfo>


    /**
     * Resolves the ids to server commits, unions the branches of each commit, and keeps the
     * branches whose details mark a pull request, converted to VCS branch names. The sets collapse
     * duplicates, and errors are logged by the consumer instead of thrown.
     */
    internal fun computePullRequests(projectId: String, connector: UpsourceConnector, revIds: Iterable<VcsRevisionId>): Set<String> {
        val errorConsumer = LoggingThrowableConsumer(LOG)
        val upsourceRevId2Info = connector.findShortCommits(projectId, revIds.toList(), errorConsumer)
        val branches = HashSet<String>()
        for (upsourceRevId in upsourceRevId2Info.keys) {
            branches.addAll(connector.client.revisionsClient.loadRevisionBranches(projectId, upsourceRevId, errorConsumer).toList())
        }

        val pullRequests = HashSet<String>()
        for (branchId in branches) {
            val descriptor = connector.client.revisionsClient.loadBranchDetails(projectId, branchId, errorConsumer)
            if (descriptor != null && descriptor.isPullRequest) {
                pullRequests.add(connector.client.revisionsClient.toVcsBranch(branchId))
            }
        }
        return pullRequests
    }

    /**
     * Hook for subclasses to narrow the pairs; the default returns them unchanged.
     */
    protected open fun filter(pairs: Collection<Pair<VcsRevisionFullInfo, VcsSupport<*>>>): Collection<Pair<VcsRevisionFullInfo, VcsSupport<*>>> = pairs

    private fun checkoutRevisions(project: Project,  pairs: List<Pair<VcsRevisionFullInfo, VcsSupport<*>>>) {
        // Handlers are keyed by commit id, so two pairs with the same commit keep only the last
        // handler.
        val handlers = HashMap<String, Consumer<String>>()

        filter(pairs).forEach {
            val vcsRevFullInfo = it.first
            val vcsSupport = it.second
            // Pairs with a null side are skipped without notice.
            if (vcsRevFullInfo != null && vcsSupport != null) {
                val vcsRoot = vcsRevFullInfo.root
                val commitId = vcsRevFullInfo.commitId
                val handler = vcsSupport.getCheckoutRevisionHandler(getDefaultCheckoutRevisionHandler(project, vcsRoot))
                if (handler != null) {
                    handlers[commitId] = handler
                } else {
                    Util.reportNotification(project, "VCS Error", UpsourceBundle.message("feature.not.supported.error", actionText, StringUtil.capitalize(vcsSupport.displayName)), NotificationType.ERROR)
                    // Returning here stops before any handler has run, so checkout is
                    // all-or-nothing across the filtered pairs.
                    return
                }
            }
        }

        handlers.forEach { (commit, consumer) -> consumer.consume(commit) }
    }

    /**
     * Builds a synthetic event for the UpdateFiles action, whose data context answers only the
     * root path and the project. The action's update is run against a cloned presentation, which
     * leaves the shared template untouched. Returns null when the action would be disabled or
     * hidden for that root.
     */
    private fun getDefaultCheckoutRevisionHandler(project: Project,
                                                  vcsRoot: VirtualFile): DefaultCheckoutRevisionHandler? {
        val action = ActionManager.getInstance().getAction("UpdateFiles")
        val presentation = action.templatePresentation.clone()
        val vcsRootFilePath = LocalFilePath(vcsRoot.path, true)
        val event = AnActionEvent(null,
                DataContext { dataId ->
                    if (VcsDataKeys.FILE_PATH.`is`(dataId)) {
                        vcsRootFilePath
                    } else if (CommonDataKeys.PROJECT.`is`(dataId)) {
                        project
                    } else null
                }, "unknown", presentation,
                ActionManager.getInstance(), 0)

        action.update(event)
        return if (!presentation.isEnabledAndVisible) null else DefaultCheckoutRevisionHandler(action, event, vcsRootFilePath)
    }

    companion object {
        /**
         * Used by the LoggingThrowableConsumer in computePullRequests.
         */
        private val LOG = Logger.getInstance(CheckoutRevisionOfReviewActionBase::class.java)
    }
}
