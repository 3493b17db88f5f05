/*
 * Shows one commit in a details panel: setCommit fills in its presentation, requests its
 * containing branches and sets a root colour. updateBranches must follow setCommit, because it
 * re-reads branches from the cache for the stored commit.
 */
package com.jetbrains.upsource.idea.vcs.support

import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.data.VcsLogData
import com.intellij.vcs.log.ui.VcsLogColorManager
import com.intellij.vcs.log.ui.details.commit.CommitDetailsPanel
import com.intellij.vcs.log.ui.frame.CommitPresentationUtil
import com.intellij.vcs.log.ui.table.VcsLogGraphTable

internal class CommitPanelWrapper(private val logData: VcsLogData, private val colorManager: VcsLogColorManager) {
  val panel: CommitDetailsPanel

  /**
   * Stored by setCommit so updateBranches knows which commit to refresh.
   */
  private var myCommit: CommitId? = null

  init {
    panel = CommitDetailsPanel()
  }

  fun setCommit(commit: CommitId, presentation: CommitPresentationUtil.CommitPresentation) {
    myCommit = commit
    panel.setCommit(presentation)
    panel.setBranches(logData.getContainingBranchesGetter().requestContainingBranches(commit.root, commit.hash))
    // A root colour is shown only when the colour manager reports several paths; otherwise the
    // root is cleared.
    if (colorManager.hasMultiplePaths()) {
      panel.setRoot(CommitDetailsPanel.RootColor(commit.root, VcsLogGraphTable.getRootBackgroundColor(commit.root, colorManager)))
    }
    else {
      panel.setRoot(null)
    }
  }

  fun updateBranches() {
    // Reads only the cache and passes null before any setCommit call.
    panel.setBranches(if (myCommit != null)
                        logData.getContainingBranchesGetter().getContainingBranchesFromCache(myCommit!!.root, myCommit!!.hash)
                      else
                        null)
  }
}
