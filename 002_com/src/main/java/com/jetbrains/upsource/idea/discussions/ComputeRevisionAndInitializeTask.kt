/*
 * Cancellable background task that finds the Upsource revision for a commit and then initializes
 * the revision discussions popup. run takes the first commit from the provider and asks the
 * connector to map its VCS revision id within the owner's project. onSuccess then takes one of two
 * paths. It either shows an error, naming the commit in the caption when one exists. Or it
 * initializes the popup with the revision id and asks its updater to load the items.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo

class ComputeRevisionAndInitializeTask(
  private val commitsProvider: () -> List<VcsRevisionFullInfo>,
  private val connector: UpsourceConnector,
  private val owner: ShowRevisionDiscussionsAction.MyPopupComponent,
  project: Project
) : Task.Backgroundable(project, "Loading Data", true) {
  /**
   * Both fields are written in run on the background thread and read in onSuccess, which the
   * platform calls afterwards on the UI thread.
   */
  private var upsourceRevisionId: String? = null
  private var commit: VcsRevisionFullInfo? = null

  /**
   * Each early return leaves the later fields null; onSuccess tells the cases apart by which field
   * is null.
   */
  override fun run(indicator: ProgressIndicator) {
    commit = commitsProvider.invoke().firstOrNull() ?: return
    upsourceRevisionId = connector.computeUpsourceRevisionId(owner.projectId, commit!!.vcsRevisionId) ?: return
  }

  override fun onSuccess() {
    // Null here means either no commit was found or the commit could not be mapped to an Upsource
    // revision.
    if (upsourceRevisionId == null) {
      // Only a found commit gets its shortened id added to the caption.
      if (commit != null) {
        (owner.popup as AbstractPopup).setCaption(
          UpsourceBundle.message("revision.discussions.popup.title") +
          " " +
          UpsourceRevisionsUtil.shortenCommitId(commit!!.commitId)
        )
      }
      // The message names the commit when one was found, else a generic text is shown.
      owner.showErrorInPopup(if (commit != null) {
        UpsourceBundle.message("cannot.find.commit.in.upsource", UpsourceRevisionsUtil.shortenCommitId(commit!!.commitId))
      }
        else {
        UpsourceBundle.message("cannot.find.commit.in.upsource1")
      })
    }
    else {
      // Starts with an empty item list; the updater then loads the real items.
      owner.initialize(upsourceRevisionId!!, listOf())
      owner.updater.requestUpdating()
    }
  }
}
