/*
 * Resolves a VCS commit to its Upsource page link and hands the link to a callback; the action
 * uses this to open the page in a browser. Both public entry points go through
 * doComputeRevisionLink. It gets a connector from AuthManager, then runs a SimpleTask whose run
 * looks up the revision, maps it to an Upsource revision ID and builds the link. applyResults then
 * reads the vcsRevisionId and link fields set by run to pick success or an error.
 */
package com.jetbrains.upsource.idea

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.util.DialogShowingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.VcsLogActionBase
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import icons.UpsourceIcons

class OpenRevisionInBrowserAction : VcsLogActionBase(UpsourceBundle.message("open.in.browser.action.title"), UpsourceBundle.message("revision.open.in.browser.action.description"), UpsourceIcons.OPEN_IN_BROWSER) {

    companion object {
        private val LOG = Logger.getInstance(OpenRevisionInBrowserAction::class.java)

        /**
         * Wraps the already known revision in a supplier and opens the resulting link in the
         * browser; failures go to errorConsumer.
         */
        fun open (project: Project, projectId: String, vcsRevisionId: VcsRevisionId, errorConsumer: Consumer<Throwable>) : Unit {
            doComputeRevisionLink(project, projectId, { vcsRevisionId }, { link ->
                BrowserUtil.open(link)
            }, errorConsumer)
        }

        /**
         * Uses only the first commit from getCommitsFun; an empty list yields a null revision,
         * which ends in the generic not-found error.
         */
        fun computeRevisionLink (project: Project, projectId: String, getCommitsFun: () -> List<VcsRevisionFullInfo>, linkCallback: (String) -> Unit, errorConsumer: Consumer<Throwable>) : Unit {
            doComputeRevisionLink(project, projectId, {
                val commits = getCommitsFun()
                if (commits.isEmpty()) null else commits[0].vcsRevisionId
            }, linkCallback, errorConsumer)
        }

        private fun doComputeRevisionLink (project: Project, projectId: String, getVcsRevisionIdFun: () -> VcsRevisionId?, callback: (String) -> Unit, errorConsumer: Consumer<Throwable>) : Unit {
            // If the connector passed to this callback is null, no task runs and neither callback
            // nor errorConsumer is called.
            AuthManager.getUpsourceConnector(project, { connector ->
                if (connector != null) {
                    Util.runUnderProgress(project, ProgressMode.DEAF, UpsourceBundle.message("computing.url.progress"), object : SimpleTask() {
                        // Kept so applyResults can tell a commit unknown to Upsource apart from
                        // having no commit at all.
                        private var vcsRevisionId: VcsRevisionId? = null
                        var link: String? = null

                        override fun run() {
                            vcsRevisionId = getVcsRevisionIdFun()
                            // A null at either step leaves link null instead of throwing.
                            val upsourceRevisionId = vcsRevisionId?.let {
                                connector.computeUpsourceRevisionId(projectId, it)
                            }
                            link = upsourceRevisionId?.let {
                                connector.client.inBrowserClient.getRevisionLink(projectId, it)
                            }
                        }

                        // Three outcomes: a found link goes to callback; a known revision without
                        // a link reports its commitId; no revision reports a fixed message.
                        override fun applyResults() {
                            if (link != null) {
                                callback(link!!)
                            }
                            else if (vcsRevisionId != null) {
                                errorConsumer.consume(Exception(UpsourceBundle.message("cannot.find.commit.in.upsource", vcsRevisionId!!.commitId)))
                            }
                            else {
                                errorConsumer.consume(Exception("Cannot find commit in Upsource"))
                            }
                        }
                    })
                }
            }, ProgressMode.DEAF, true)
        }
    }

    override fun doActionPerformed(e: AnActionEvent, project: Project, projectId: String, commitsProvider: () -> List<VcsRevisionFullInfo>) {
        // Usage is reported before the lookup, so it is counted even when the link cannot be
        // found.
        StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.OPEN_REVISION_IN_BROWSER)


        // Errors go to a DialogShowingThrowableConsumer built with the action title and LOG.
        OpenRevisionInBrowserAction.computeRevisionLink(project, projectId,
                commitsProvider,
                { link -> BrowserUtil.open(link)
                },
                DialogShowingThrowableConsumer(project, UpsourceBundle.message("open.in.browser.action.title"), LOG))
    }

}
