/*
 * Menu action that switches the Upsource user of the current project's AuthManager, recording the
 * feature use before doing so.
 */
package com.jetbrains.upsource.idea.authorization

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.util.StatisticsUtil

class ChangeUserAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = PlatformDataKeys.PROJECT.getData(e.dataContext)
        val authManager = project?.let { AuthManager.getInstance(it) }
        if (project != null && authManager != null) {
            StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.CHANGE_HUB_USER)
            authManager.changeUser(project)
        }
    }

    override fun update(e: AnActionEvent) {
        val project = PlatformDataKeys.PROJECT.getData(e.dataContext)
        val authManager = project?.let { AuthManager.getInstance(it) }
        // The action is hidden when the project has no AuthManager, and greyed out while isBusy
        // returns true, so changeUser cannot be started then.
        e.presentation.isVisible = authManager != null
        e.presentation.isEnabled = authManager != null && !authManager.isBusy()
    }
}
