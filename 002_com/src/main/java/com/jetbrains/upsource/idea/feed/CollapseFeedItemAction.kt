/*
 * Collapses the feed item that is currently selected in the feed UI taken from the data context.
 * The action is shown only when that item is a composite item that is still expanded.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.UpsourceDataKeys

class CollapseFeedItemAction : DumbAwareAction(UpsourceBundle.message("collapse.action.text"),
                                               UpsourceBundle.message("collapse.feed.item.action.description"),
                                               null) {
  override fun actionPerformed(e: AnActionEvent) {
    val ui = getFeedItemUi(e)
    ui?.setCollapsed(true)
  }

  override fun update(e: AnActionEvent) {
    val ui = getFeedItemUi(e)
    // An item that is already collapsed hides the action, so it cannot be triggered twice.
    e.presentation.setEnabledAndVisible(ui != null && !ui.isCollapsed)
  }

  private fun getFeedItemUi(e: AnActionEvent): FeedItemUI.Composite? {
    val feedComponent: FeedUI? = UpsourceDataKeys.FEED_UI.getData(e.dataContext)
    val ui = feedComponent?.selectedItemUi
    // The safe cast returns null when there is no feed or the selection is not a composite, and
    // that null makes update hide the action.
    return (ui as? FeedItemUI.Composite)
  }
}
