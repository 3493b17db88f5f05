/*
 * Base for discussion actions that can be hidden as well as disabled. On each update, visibility
 * is first worked out from the project's authorization connector. Then the inherited update runs.
 * Enablement requires that stored visibility plus a UI-level check from the subclass.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import javax.swing.Icon
import javax.swing.JComponent

abstract class PotentiallyInvisibleDiscussionBasedAction protected constructor(title: String,
                                                                               description: String?,
                                                                               icon: Icon,
                                                                               component: JComponent)
    : DiscussionBasedAction(title, description, icon, component) {

    override fun update(e: AnActionEvent) {
        // Hidden when there is no project, no AuthManager, no connector or a false subclass check;
        // each of these ends in false.
        e.presentation.isVisible = e.project?.let {
            AuthManager.getInstance(it)?.compute { connector -> connector != null && isVisible(connector) }
        } ?: false
        // Visibility is set before the inherited update runs.
        super.update(e)
    }

    protected abstract fun isVisible(connector: UpsourceConnector): Boolean

    /**
     * Reads visibility from the presentation, so an action hidden by update is also reported as
     * disabled.
     */
    override fun isEnabled(e: AnActionEvent, ui: DiscussionBaseUI) = e.presentation.isVisible && isEnabled(ui)

    protected abstract fun isEnabled(ui: DiscussionBaseUI): Boolean
}
