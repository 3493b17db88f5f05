/*
 * Keeps a review's discussion feed in a panel and in step with the server. On construction it
 * builds the feed UI and its panel, subscribes to per-item feed changes, shows whatever feed is
 * cached for the review, and then asks for a load with progress shown. Loads run through the inner
 * updater: it calls the operations handler with the current limit, caches a non-null result,
 * passes it to the feed UI and then lets the updater finish. Finishing clears the progress flag,
 * refreshes the indicator hook and notifies the listener; showMoreFeed raises the limit before
 * reloading.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.reference.SoftReference
import com.jetbrains.upsource.idea.feed.FeedItem
import com.jetbrains.upsource.idea.feed.RemovedDiscussionFeedItem
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler
import com.jetbrains.upsource.idea.util.SimpleUpdater
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Passes itself to the feed subscription and to the updater, so both are tied to this provider.
 */
open class ReviewFeedUIProvider(
    val project: Project,
    var review: Review,
    private val reviewOperationHandler: ReviewOperationsHandler
) : Disposable {

    var feedUI: ReviewFeedUI
        private set
    var panel: JPanel

    private val feedUpdater = MyFeedUpdater()
    /**
     * Number of feed items requested per load: 200 at first, then 400, 600 and so on after each
     * showMoreFeed call.
     */
    private var feedLimit = DEFAULT_FEED_LIMIT
    var listener: Listener? = null
    /**
     * True while a load started with progress is pending; it keeps a second request from switching
     * the indicator on again, and only updatingFinished clears it.
     */
    private var feedUpdatingProgress = false

    val isUpdatingNow: Boolean
        get() = feedUpdater.isRunningNow

    init {
        this.panel = JPanel(BorderLayout())
        this.feedUI = createReviewFeedUI()
        rebuildPanel()
        // A removal entry drops the item by its id; any other entry updates or adds that single
        // item without a full reload.
        reviewOperationHandler.subscribeToFeedChanges(project, { feedItem ->
            // a null item means the whole feed has to be reloaded
            if (feedItem == null) {
                requestFeedUpdating()
            } else {
                if (feedItem is RemovedDiscussionFeedItem) {
                    feedUI.removeFeedItem(feedItem.id)
                } else {
                    feedUI.updateOrAddFeedItem(feedItem)
                }
            }
        }, this)
        // Shows the cached feed first, so the panel has content while the server load below runs.
        feedUI.filterAndSetFeedItems(getCachedValue(project, review.id, FEED_CACHE_KEY))
        requestFeedUpdating(true)
    }

    private fun createReviewFeedUI(): ReviewFeedUI {
        val reviewFeedUI = ReviewFeedUI(project, review.id, this, false)
        return reviewFeedUI
    }

    private fun rebuildPanel() {
        // Replaces the panel made in init; feedUI must already exist because its toolbar and
        // component are embedded here.
        this.panel = JPanel(BorderLayout())
        panel.isFocusCycleRoot = true
        panel.add(feedUI.toolbar, BorderLayout.NORTH)
        panel.add(feedUI.baseComponent, BorderLayout.CENTER)
        panel.revalidate()
        panel.repaint()
    }


    fun fireDiscussionCountChanged(discussionCount: Int) {
        val listener = listener
        listener?.discussionCountChanged(discussionCount)
    }

    private fun updateProgressIndicator() {
        updateProgressIndicator(feedUpdatingProgress)
    }

    // hook for subclasses that show or hide a progress indicator
    protected open fun updateProgressIndicator(showProgress: Boolean) {

    }

    private fun fireUpdatingFinished() {
        val listener = listener
        listener?.updatingFinished()
    }

    override fun dispose() {

    }


    fun showMoreFeed() {
        feedLimit += FEED_LOADING_STEP
        requestFeedUpdating(true)
    }

    fun requestFeedUpdating() {
        requestFeedUpdating(false)
    }

    private fun requestFeedUpdating(showProgress: Boolean) {
        // Only a request with showProgress turns the indicator on. Requests made by feed-change
        // events reload without it.
        if (!feedUpdatingProgress && showProgress) {
            feedUpdatingProgress = true
            updateProgressIndicator()
        }
        feedUpdater.requestUpdating(MyFeedUpdatingParams(feedLimit))
    }

    private inner class MyFeedUpdater : SimpleUpdater<MyFeedUpdatingParams>(this@ReviewFeedUIProvider, null) {

        override fun performUpdate(params: MyFeedUpdatingParams, runAfter: Runnable) {
            reviewOperationHandler.loadFeed(project, { feed ->
                if (!Disposer.isDisposed(this@ReviewFeedUIProvider)) {
                    // A null feed is not cached but is still passed to the feed UI.
                    if (feed != null) {
                        cacheValue(project, review.id, FEED_CACHE_KEY, feed)
                    }
                    this@ReviewFeedUIProvider.feedUI.filterAndSetFeedItems(feed)
                }
                runAfter.run()
            }, false, params.limit)
        }

        override fun updatingFinished() {
            feedUpdatingProgress = false
            updateProgressIndicator()
            fireUpdatingFinished()
        }
    }

    private class MyFeedUpdatingParams(val limit: Int)

    interface Listener {

        fun discussionCountChanged(count: Int)

        fun updatingFinished()
    }

    companion object {

        /**
         * Key for a map keyed by string whose values are soft references to a pair of feed items
         * and a flag; review ids are used as the keys.
         */
        private val FEED_CACHE_KEY =
            Key.create<MutableMap<String, SoftReference<Pair<List<FeedItem>, Boolean>>>>("UPSOURCE_REVIEW_FEED_CACHE_KEY")

        private const val FEED_LOADING_STEP = 200
        private const val DEFAULT_FEED_LIMIT = FEED_LOADING_STEP
    }
}
