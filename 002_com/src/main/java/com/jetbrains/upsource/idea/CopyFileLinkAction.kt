/*
 * An IDE action that copies a link to the current file to the clipboard. It hands both the work
 * and the enablement check to OpenFileInBrowserAction, supplying its own callback and the
 * COPY_FILE_LINK feature tag.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.jetbrains.upsource.idea.util.StatisticsUtil
import java.awt.datatransfer.StringSelection

class CopyFileLinkAction : DumbAwareAction(
    UpsourceBundle.message("copy.link.action.text"),
    UpsourceBundle.message("copy.file.link.action.description"),
    null
) {
    override fun actionPerformed(e: AnActionEvent) {
        // Once a link is computed, this callback gets the project and link, places the link on the
        // clipboard and then confirms with an info dialog.
        OpenFileInBrowserAction.execute(e, StatisticsUtil.Feature.COPY_FILE_LINK, { project, link ->
            CopyPasteManager.getInstance().setContents(StringSelection(link))
            Messages.showInfoMessage(project, "The link was copied to clipboard.",
                    UpsourceBundle.message("copy.link.action.text"))
        }, UpsourceBundle.message("copy.link.action.text"))
    }

    /**
     * Enablement is the same as for opening the file in the browser.
     */
    override fun update(e: AnActionEvent) {
        OpenFileInBrowserAction.updateEnabled(e)
    }
}
