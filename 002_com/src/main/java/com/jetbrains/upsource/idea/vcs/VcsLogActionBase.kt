/*
 * Base IntelliJ action that collects the commits selected in the VCS Log or in a list of committed
 * changes and passes them to a subclass. update enables the action only when the project has
 * Upsource integration available and not busy, and the selection size suits
 * supportsMultipleRevisions; it then calls the doUpdate hook. actionPerformed also requires a
 * non-empty project id. It then hands doActionPerformed a provider that turns the selection into
 * VcsRevisionFullInfo values only when called.
 */
package com.jetbrains.upsource.idea.vcs

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.ChangeList
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList
import com.intellij.vcs.log.VcsFullCommitDetails
import com.intellij.vcs.log.VcsLogDataKeys
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.support.DvcsSupport
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsSupportProvider
import javax.swing.Icon

/**
 * Base action to work with VCS Log and Commit List actions.
 */
abstract class VcsLogActionBase(
        text: String,
        description: String,
        icon: Icon? = null,
        private val supportsMultipleRevisions: Boolean = true) : DumbAwareAction(text, description, icon) {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getData(CommonDataKeys.PROJECT)
        val log = e.getData(VcsLogDataKeys.VCS_LOG)
        val changeLists = e.getData(VcsDataKeys.CHANGE_LISTS)

        // Nothing to act on without a project or some selection source; when both a log and change
        // lists are present, the log wins below.
        if (project == null || log == null && changeLists == null) {
            return
        }

        val projectSettings = UpsourceProjectSettings.getInstance(project)
        val projectId = projectSettings?.projectId
        if (projectId.isNullOrEmpty()) {
            return
        }

        // Copying the details here means the provider uses a snapshot taken when the action fired,
        // rather than reading the log again when it is invoked.
        val selectedDetails = if (log != null) {
            ArrayList<VcsFullCommitDetails>(log.getSelectedDetails())
        } else {
            null
        }
        doActionPerformed(e, project, projectId) {
            if (selectedDetails != null) {
                DvcsSupport.toFullRevisionInfos(selectedDetails)
            } else {
                arrayListOf<VcsRevisionFullInfo>().apply {
                    // A VcsException stops the conversion of any remaining change lists: entries
                    // converted before it stay in the result, later ones are dropped, and the
                    // error is only logged at debug level.
                    try {
                        changeLists?.filterIsInstance<CommittedChangeList>()?.mapNotNullTo(this) {
                            toVcsRevisionFullInfo(project, it)
                        }
                    } catch (ex: VcsException) {
                        LOG.debug(ex)
                    }
                }
            }
        }
    }

    protected abstract fun doActionPerformed(e: AnActionEvent, project: Project, projectId: String, commitsProvider: () -> List<VcsRevisionFullInfo>)

    override fun update(e: AnActionEvent) {
        val project = e.getData(CommonDataKeys.PROJECT)
        val log = e.getData(VcsLogDataKeys.VCS_LOG)
        val changeLists = e.getData(VcsDataKeys.CHANGE_LISTS)
        var enabled = project != null && Util.isUpsourceIntegrationAvailableAndNotBusy(project)
        if (enabled) {
            if (log != null) {
                // With supportsMultipleRevisions false, selecting two commits disables the action;
                // with it true, any non-empty selection enables it.
                enabled = if (supportsMultipleRevisions) {
                    log.selectedCommits.size > 0
                } else {
                    log.selectedCommits.size == 1
                }
            } else if (changeLists != null) {
                // Only committed change lists count, so a selection of three change lists with one
                // committed enables a single-revision action.
                val filteredChangeLists = changeLists.filterIsInstance<CommittedChangeList>()
                enabled = if (supportsMultipleRevisions) {
                    filteredChangeLists.isNotEmpty()
                } else {
                    filteredChangeLists.size == 1
                }
            }
        }
        e.presentation.isEnabled = enabled

        val selectedDetails = if (log != null) {
            ArrayList<VcsFullCommitDetails>(log.getSelectedDetails())
        } else {
            null
        }
        // The hook runs even when the action was just disabled, and project may be null here.
        doUpdate(e, project, selectedDetails, changeLists)
    }

    protected open fun doUpdate(e: AnActionEvent, project: Project?, selectedDetails: List<VcsFullCommitDetails>?, changeLists: Array<ChangeList>?) {
    }

    protected companion object {
        private val LOG: Logger = Logger.getInstance(VcsLogActionBase::class.java)

        @Throws(VcsException::class)
        private fun toVcsRevisionFullInfo(project: Project, changeList: CommittedChangeList): VcsRevisionFullInfo? {
            // The first provider that reports a root decides the result; if that root has no
            // cache, null is returned without trying the other providers.
            for (supportProvider in VcsSupportProvider.EP_NAME.extensions) {
                val vcsRoot = supportProvider.getVcsRoot(changeList) ?: continue
                val vcsCache = VcsCacheManager.getForFile(project, vcsRoot) ?: return null
                val ccl2FullInfo = vcsCache.vcsSupport.convertToVcsRevisionFullInfos(listOf(changeList))
                // Only one change list is passed in, so the first map value is taken; an empty map
                // gives null.
                return if (ccl2FullInfo.isEmpty()) null else ccl2FullInfo.values.iterator().next()
            }

            // Reached when no registered provider reports a root for the change list.
            return null
        }
    }
}
