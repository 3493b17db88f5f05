/*
 * Cancellable background task that loads the feed items for one Upsource revision. It then pushes
 * them into the revision discussions popup on the UI thread and runs runAfter.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.feed.FeedItem
import com.jetbrains.upsource.idea.util.Util

internal class LoadRevisionFeedItemsTask(
  private val targetProject: Project,
  private val connector: UpsourceConnector,
  private val projectId: String,
  private val upsourceRevisionId: String,
  private val updater: ShowRevisionDiscussionsAction.MyUpdater,
  private val runAfter: Runnable
) : Task.Backgroundable(targetProject, "Loading Data", true) {
  override fun run(indicator: ProgressIndicator) {
    // Declared before try so the finally block can read it; it is still null if loading threw.
    var feedItems: List<FeedItem>? = null
    // The finally block always reaches the UI thread, even when loading throws, so runAfter always
    // runs.
    try {
      feedItems = ShowRevisionDiscussionsAction.loadFeedItems(targetProject, connector, projectId, upsourceRevisionId)
    }
    finally {
      Util.invokeLater {
        val popup = updater.component.popup
        // Items are applied only while the popup exists and is not disposed; a failed load shows
        // an empty list.
        if (popup?.isDisposed == false) {
          updater.component.feedUI.setFeedItems(feedItems ?: emptyList(), false)
        }
        // Called outside the disposed check, so runAfter runs whether or not the items were
        // applied.
        runAfter.run()
      }
    }
  }
}
