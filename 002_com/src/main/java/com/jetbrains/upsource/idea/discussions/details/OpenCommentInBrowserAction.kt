/*
 * Discussion action that opens a comment in the browser through the discussion UI, and is shown
 * only when the connected server's browser client supports comment links.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.UpsourceConnector
import icons.UpsourceIcons
import javax.swing.JComponent

class OpenCommentInBrowserAction(component: JComponent) :
    PotentiallyInvisibleDiscussionBasedAction(UpsourceBundle.message("open.in.browser.action.title"),
        UpsourceBundle.message("open-comment-in-browser-action.description"),
        UpsourceIcons.OPEN_IN_BROWSER, component) {

    /**
     * Visibility depends on the server connection, not on UI state.
     */
    override fun isVisible(connector: UpsourceConnector) = connector.client.inBrowserClient.supportsCommentLinks()

    override fun isEnabled(ui: DiscussionBaseUI): Boolean = ui.isOpenInBrowserEnabled

    /**
     * The selected discussion UI does the opening.
     */
    override fun execute(e: AnActionEvent, ui: DiscussionBaseUI) = ui.openInBrowser()
}
