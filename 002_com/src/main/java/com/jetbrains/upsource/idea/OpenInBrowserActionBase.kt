/*
 * Sets the action's enabled state from one check on every update. A missing project, or
 * integration that is unavailable or busy, disables the action before the subclass test is
 * consulted.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.util.Util

abstract class OpenInBrowserActionBase protected constructor(description: String)
    : PureOpenInBrowserAction(description) {

    protected companion object {
        fun updateEnabled(e: AnActionEvent, enabled: Boolean) {
            e.presentation.isEnabled = enabled
        }

        fun isActionEnabledOnProject(e: AnActionEvent): Boolean {
            return isActionEnabled(e) { true }
        }

        /**
         * Short-circuiting means the isEnabled lambda only ever receives a non-null project whose
         * integration is available and not busy.
         */
        fun isActionEnabled(e: AnActionEvent, isEnabled: (Project) -> Boolean): Boolean {
            val project = e.project
            return project != null
                    && Util.isUpsourceIntegrationAvailableAndNotBusy(project)
                    && isEnabled(project)
        }
    }

    override fun update(e: AnActionEvent) {
        updateEnabled(e, isEnabled(e))
    }

    protected abstract fun isEnabled(e: AnActionEvent): Boolean
}
