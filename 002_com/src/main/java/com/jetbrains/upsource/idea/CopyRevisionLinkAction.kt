/*
 * Copies a link to a revision selected in the VCS log to the clipboard. The base class calls
 * doActionPerformed with the project, its projectId and a function that yields the selected
 * commits. Building the link is delegated to OpenRevisionInBrowserAction.computeRevisionLink,
 * together with a success callback and an error consumer.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.upsource.idea.util.DialogShowingThrowableConsumer
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.vcs.VcsLogActionBase
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import java.awt.datatransfer.StringSelection

class CopyRevisionLinkAction : VcsLogActionBase(
    UpsourceBundle.message("copy.revision.link.action.text"),
    UpsourceBundle.message("copy.revision.link.action.description")
) {
    companion object {
        /**
         * Shared logger that the error consumer below receives.
         */
        private val LOG = Logger.getInstance(CopyRevisionLinkAction::class.java)
    }

    override fun doActionPerformed(
        e: AnActionEvent,
        project: Project,
        projectId: String,
        commitsProvider: () -> List<VcsRevisionFullInfo>
    ) {
        // Usage is reported before the link is computed, so it is counted even if computing fails.
        StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.COPY_REVISION_LINK)
        OpenRevisionInBrowserAction.computeRevisionLink(
            project,
            projectId,
            commitsProvider,
            {
                // The success callback receives the link as it and places it on the clipboard
                // before the confirmation dialog.
                CopyPasteManager.getInstance().setContents(StringSelection(it))
                Messages.showInfoMessage(project, "The link was copied to clipboard.",
                        UpsourceBundle.message("copy.revision.link.action.text"))
            },
            DialogShowingThrowableConsumer(project, UpsourceBundle.message("copy.revision.link.action.text"), LOG)
        )
    }
}
