/*
 * Action group for the VCS log popup that is shown only when the project has Upsource integration
 * available and there is something to act on. With a VCS log in the data context, visibility
 * depends on at least one selected commit. Without one, the group is shown if any selected change
 * list is a committed one. DumbAware lets update run while indexing is in progress.
 */
package com.jetbrains.upsource.idea.vcs

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.ChangeList
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList
import com.intellij.vcs.log.VcsLog
import com.intellij.vcs.log.VcsLogDataKeys
import com.jetbrains.upsource.idea.util.Util

class UpsourceVcsLogPopupActionGroup : DefaultActionGroup(), DumbAware {

    override fun update(e: AnActionEvent) {
        val project = PlatformDataKeys.PROJECT.getData(e.dataContext)
        val isVisible = if (project != null && Util.isUpsourceIntegrationAvailable(project)) {
            val vcsLog: VcsLog? = e.getData(VcsLogDataKeys.VCS_LOG)
            if (vcsLog != null) {
                vcsLog.selectedCommits.size > 0
            } else {
                val changeLists: Array<ChangeList?>? = e.getData(VcsDataKeys.CHANGE_LISTS)
                if (changeLists != null) {
                    // Null entries and local change lists fail the type check, so only committed
                    // change lists make the group visible.
                    changeLists.any { changeList -> changeList is CommittedChangeList }
                } else {
                    false
                }
            }
        } else {
            false
        }
        e.presentation.isVisible = isVisible
    }
}
