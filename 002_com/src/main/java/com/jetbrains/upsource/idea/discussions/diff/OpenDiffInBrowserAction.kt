/*
 * Adds an IDE action that opens the selected VCS change's diff as a web page on the Upsource
 * server. A single helper, getHandler, decides whether the action applies and, if it does, returns
 * a ready-to-run closure that captures the project, the file and review ids, and the UI component.
 * update and isEnabled use that helper to show or hide the action, and actionPerformed builds the
 * closure again and runs it. The closure fetches a connector, resolves the revision id inside a
 * SimpleTask, then either opens the link or shows an error dialog.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.jetbrains.upsource.idea.OpenInBrowserActionBase
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil

class OpenDiffInBrowserAction : OpenInBrowserActionBase(UpsourceBundle.message("diff.open.in.browser.action.description")) {

    override fun update(e: AnActionEvent) {
        super.update(e)
        val presentation = e.presentation
        // Visibility follows the enabled state, so the action is hidden rather than greyed out
        // wherever no handler can be built.
        presentation.isVisible = presentation.isEnabled
    }

    override fun isEnabled(e: AnActionEvent): Boolean {
        val handler = getHandler(e)
        val enabled = handler != null
        return enabled
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The handler is built again at click time, so if any precondition has stopped holding
        // since the last update, the click does nothing.
        getHandler(e)?.invoke()
    }

    companion object {

        /**
         * Each early null return disables the action, for example when the change has no after
         * revision or the project id is empty.
         */
        private fun getHandler(e: AnActionEvent): (() -> Unit)? {
            val project = e.project ?: return null
            val change = e.getData(VcsDataKeys.CURRENT_CHANGE) as Change? ?: return null
            val afterRevision = change.afterRevision ?: return null
            val (fileId, getRevisionId) = UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(project, afterRevision) ?: return null
            val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
            if (projectId.isNullOrEmpty()) return null
            val operations = DiscussionsDiffProvider.getFromContext(e.dataContext) ?: return null
            val contextComponent = operations.component ?: return null
            // A null from compute disables the action, while a false result is caught by the check
            // below.
            val supported = AuthManager.getInstance(project)?.compute { connector: UpsourceConnector? ->
                connector != null && isSupported(connector)
            } ?: return null
            if (!supported) return null
            // The review id may be null and is passed on unchanged to getDiffLink.
            val reviewId = DiscussionsDiffProvider.getRequestAdditionData(change)?.reviewId
            return fun() {
                StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.OPEN_DIFF_IN_BROWSER)
                AuthManager.getUpsourceConnector(project, { connector ->
                    if (connector != null && isSupported(connector)) {
                        Util.runInBackground(project, object : SimpleTask() {
                            // Holds the result of run so that applyResults can read it afterwards.
                            private var revisionId: String? = null

                            override fun run() {
                                revisionId = getRevisionId(connector)
                            }

                            override fun applyResults() {
                                if (revisionId != null) {
                                    // If getDiffLink returns null, no browser window opens and no
                                    // error is shown.
                                    connector.client.inBrowserClient.getDiffLink(projectId, revisionId!!, fileId, reviewId)?.let { BrowserUtil.open(it) }
                                } else {
                                    val s = afterRevision.revisionNumber.asString()
                                    Messages.showErrorDialog(
                                        contextComponent, UpsourceBundle.message(
                                            "cannot.find.commit.in.upsource",
                                            UpsourceRevisionsUtil.shortenCommitId(s)
                                        )
                                    )
                                }
                            }
                        })
                    }
                }, true)
            }
        }


        // Diff links need server API version 12 or newer
        fun isSupported(connector: UpsourceConnector): Boolean = connector.apiVersion >= 12
    }
}
