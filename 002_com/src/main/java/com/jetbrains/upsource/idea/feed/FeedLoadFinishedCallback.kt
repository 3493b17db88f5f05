/*
 * Finishes a feed reload on the tool window panel. It stops the loading indicator only if this
 * reload showed one, hands the items and the has-more flag to the panel, and then runs the
 * caller's follow-up.
 */
package com.jetbrains.upsource.idea.feed

/**
 * Callback for a feed reload; a null pair means no items arrived and is passed on as null items
 * with no further page.
 */
internal class FeedLoadFinishedCallback(private val showLoading: Boolean,
                                                                            private val panel: UpsourceFeedToolWindowPanel,
                                                                            private val runAfter: Runnable) : (Pair<List<FeedItem>, Boolean>?) -> Unit {
  override fun invoke(pairOrNull: Pair<List<FeedItem>, Boolean>?) {
    if (showLoading) panel.loadingDecorator.stopLoading()
    val feedItems = pairOrNull?.first
    // For example, null gives more = false, and (items, true) gives more = true.
    val more = pairOrNull != null && pairOrNull.second
    panel.reloadingFinished(feedItems, more)
    runAfter.run()
  }
}
