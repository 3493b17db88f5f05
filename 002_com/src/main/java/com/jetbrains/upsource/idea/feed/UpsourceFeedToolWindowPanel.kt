/*
 * Shows the project's Upsource feed in a tool window panel, with a delayed loading spinner over
 * the feed UI. Reload requests go through a SimpleUpdater that merges pending parameters, and each
 * load fetches descriptors on a pooled thread and hands the result back on the UI thread. A
 * feed-changed event subscription pushes single items for the configured project, which are
 * converted off the UI thread and put at the top of the list in place of any older copy. The
 * requested item count starts at the default, grows by one step each time "more" is clicked, and
 * is reset on some reloads.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LoadingDecorator
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.Consumer
import com.intellij.util.ui.AsyncProcessIcon
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.FeedItemDescriptor
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.client.UpsourceRequestException
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.events.FeedChangedEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventListener
import com.jetbrains.upsource.idea.events.UpsourceEventsManager
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleUpdater
import com.jetbrains.upsource.idea.util.Util
import java.awt.BorderLayout
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class UpsourceFeedToolWindowPanel(private val project: Project) : SimpleToolWindowPanel(true, true), com.intellij.openapi.Disposable {

    private val feedUpdater = MyFeedUpdater()
    /**
     * Item count sent to the server on each load; moreClicked grows it and reloadFeed(true, ...)
     * resets it to DEFAULT_LIMIT.
     */
    private var limit = DEFAULT_LIMIT
    private val feedUI: MyFeedUI

    internal val loadingDecorator: LoadingDecorator
    private var supportShowingPersonalDiscussions: Boolean = false

    init {
        feedUI = MyFeedUI(project)
        Disposer.register(this, feedUI)
        val baseComponent = feedUI.baseComponent
        // In the IntelliJ LoadingDecorator, the third argument is the delay in milliseconds before
        // the loading layer appears, so fast loads never show it.
        loadingDecorator = object : LoadingDecorator(baseComponent, this@UpsourceFeedToolWindowPanel, 1000) {
            // Only the spinner icon is placed, centred by GridBagLayout; the text label is left
            // out of the layer.
            override fun customizeLoadingLayer(parent: JPanel, text: JLabel, icon: AsyncProcessIcon): NonOpaquePanel {
                parent.layout = GridBagLayout()
                val panel = NonOpaquePanel(BorderLayout())
                panel.add(icon)
                parent.add(panel)
                return panel
            }
        }
        setContent(loadingDecorator.component)
        setToolbar(feedUI.toolbar)
        // The subscription is set up before the first load, which is non-silent and keeps the
        // current (default) limit.
        updateSubscription()
        reloadFeed(false, false)
    }

    private var subscriptionDescriptor: FeedChangedEventDescriptor? = null
    private var subscriptionDisposable: Disposable? = null

    /**
     * Returns early when there is no events manager, or when the new descriptor equals the current
     * one so the same listener is not added twice. Otherwise the old listener's disposable is
     * disposed, and a new one is registered under the panel so the listener is removed when the
     * panel is disposed.
     */
    private fun updateSubscription() {
        val uem = UpsourceEventsManager.getInstance(project) ?: return
        val newSubscriptionDescriptor = FeedChangedEventDescriptor(true)
        if (newSubscriptionDescriptor == subscriptionDescriptor) return
        subscriptionDisposable?.let { Disposer.dispose(it) }
        val newDisposable = Disposer.newDisposable()
        subscriptionDisposable = newDisposable
        Disposer.register(this, newDisposable)

        subscriptionDescriptor = newSubscriptionDescriptor
        uem.addListener(newSubscriptionDescriptor, object : UpsourceEventListener<FeedItemDescriptor> {
            override fun onEventTriggered(descriptor: FeedItemDescriptor?) {
                if (descriptor != null) {
                    val instance = UpsourceProjectSettings.getInstance(this@UpsourceFeedToolWindowPanel.project)
                    val projectId = instance?.projectId
                    // Events are matched against the configured project id; with no configured id,
                    // every event is dropped.
                    if (projectId != null && projectId == descriptor.projectId)
                        feedItemChanged(descriptor)
                }
            }

            override fun onResubscribed() {
                // After a resubscription the whole feed is reloaded silently, since events may
                // have been missed in between.
                reloadFeed(true)
            }
        }, subscriptionDisposable)
    }

    fun getPreferredFocusedComponent(): JComponent = feedUI.contentPanel

    fun reloadFeed(dropLimit: Boolean, silently: Boolean) {
        if (dropLimit)
            limit = DEFAULT_LIMIT
        feedUpdater.requestUpdating(MyFeedUpdatingParams(limit, silently))
    }

    /**
     * The limit is reset only when the tool window is missing or hidden. For example, after "more"
     * raised it to 40, a reload while hidden goes back to 20, but one while visible keeps 40.
     */
    fun reloadFeed(silently: Boolean) {
        val toolWindow = UpsourceFeedToolWindowFactory.getToolWindow(project)
        val dropLimit = toolWindow == null || !toolWindow.isVisible
        reloadFeed(dropLimit, silently)
    }

    /**
     * Also records whether the server API version (7 or higher) supports personal discussions.
     * With no connector, the callback gets null straight away inside the connector consumer.
     */
    private fun doLoadFeed(limit: Int, callback: (Pair<List<FeedItem>, Boolean>?) -> Unit) {
        AuthManager.getUpsourceConnector(project, Consumer { connector ->
            supportShowingPersonalDiscussions = connector != null && connector.apiVersion >= 7
            if (connector == null) {
                callback(null)
            } else {
                Util.executeOnPooledThread {
                    // Stays null if loadFeedItems throws or returns null, so the callback still
                    // runs with null.
                    var pair: Pair<List<FeedItem>, Boolean>? = null
                    try {
                        pair = loadFeedItems(connector, limit)
                    } finally {
                        // the callback is always delivered on the UI thread, even if loading failed
                        Util.invokeLater { callback(pair) }
                    }
                }
            }
        }, true)
    }

    override fun dispose() {

    }

    /**
     * Ignored once the panel is disposed; a null result shows an empty list and keeps the given
     * "more" flag.
     */
    internal fun reloadingFinished(items: List<FeedItem>?, more: Boolean) {
        if (!Disposer.isDisposed(this)) {
            val list = items ?: emptyList()
            feedUI.setFeedItems(list, more)
        }
    }

    fun isFeedEmpty() = feedUI.itemsCount == 0

    private fun feedItemChanged(dto: FeedItemDescriptor) {
        if (!shouldProcessFeedChangedEvent()) {
            return
        }

        AuthManager.getUpsourceConnector(project, Consumer connectorConsumer@ { connector ->
            if (connector == null) return@connectorConsumer

            Util.executeOnPooledThread {
                val feedItems = FeedUtil.createFeedItems(project, connector, listOf(dto),
                                                         FeedItemsCreatingParams(FeedContext.DEFAULT))
                // Only the first created item is added; an empty result adds nothing.
                if (feedItems.isNotEmpty()) {
                    Util.invokeLater {
                        // Checked again on the UI thread because state may change while the item
                        // is being built.
                        if (shouldProcessFeedChangedEvent()) {
                            addFeedItem(feedItems[0])
                        }
                    }
                }
            }
        }, false)
    }

    private fun shouldProcessFeedChangedEvent(): Boolean {
        return true
    }

    private fun addFeedItem(feedItem: FeedItem) {
        feedUI.addFeedItem(feedItem)
    }

    private fun loadFeedItems(connector: UpsourceConnector, limit: Int): Pair<List<FeedItem>, Boolean>? {
        val instance = UpsourceProjectSettings.getInstance(project)
        val projectId = instance?.projectId
        val project1 = project
        val logger1 = LOG
        // Errors with code 100 are only logged at debug level; any other error goes to the
        // notifying consumer.
        val errorConsumer = object : NotifyingThrowableConsumer(project1, logger1) {
            override fun consume(throwable: Throwable) {
                if (throwable is UpsourceRequestException && throwable.errorCode == 100) {
                    LOG.debug(throwable)
                } else {
                    super.consume(throwable)
                }
            }
        }
        val projectFeed = connector.client.loadFeed(projectId, "#my", limit, errorConsumer)
        // A null feed returns null, which reaches the load callback as a failed load.
        val list: List<FeedItemDescriptor> = (projectFeed?.first ?: return null)
        val items = FeedUtil.createFeedItems(project, connector, list,
                                             FeedItemsCreatingParams(FeedContext.DEFAULT))
        // The second value of the server response tells whether more items can be requested.
        val canShowMore = projectFeed.second
        return Pair(items, canShowMore)
    }

    private inner class MyFeedUpdater : SimpleUpdater<MyFeedUpdatingParams>(this@UpsourceFeedToolWindowPanel, this@UpsourceFeedToolWindowPanel) {

        /**
         * The newest limit wins, and the merged request is silent only if both are silent. A
         * silent resubscribe reload merged with a pending "more" click therefore runs
         * non-silently.
         */
        override fun mergeParams(oldParams: MyFeedUpdatingParams, newParams: MyFeedUpdatingParams): MyFeedUpdatingParams {
            return MyFeedUpdatingParams(newParams.limit, oldParams.isSilently && newParams.isSilently)
        }

        override fun performUpdate(params: MyFeedUpdatingParams, runAfter: Runnable) {
            // Even a silent request shows the spinner when nothing is displayed yet, so an empty
            // panel is never left without feedback.
            val showLoading = !params.isSilently || isFeedEmpty()
            if (showLoading) {
                loadingDecorator.startLoading(false)
            }
            // showLoading and runAfter are passed along with the panel so the callback can act on
            // them once the load is done.
            doLoadFeed(params.limit, FeedLoadFinishedCallback(showLoading, this@UpsourceFeedToolWindowPanel, runAfter))
        }
    }

    private class MyFeedUpdatingParams(val limit: Int, val isSilently: Boolean)

    inner class MyFeedUI(project: Project) : FeedUI(project) {
        init {
            // Requests a first UI update as soon as the feed UI exists.
            myUiUpdater.requestUpdating()
        }

        override fun fillToolbarActions(group: DefaultActionGroup,
                                        types: Collection<FeedItemType>) {
            group.add(Separator())
            super.fillToolbarActions(group, types)
        }

        override fun moreClicked() {
            // Example: 20 becomes 40, then the feed reloads non-silently without resetting the
            // limit.
            limit += FEED_LOADING_STEP
            reloadFeed(false, false)
        }

        fun showMyNewsClicked() {

        }

        /**
         * Removes every existing item with the same id, then inserts the new one at index 0, so a
         * changed item moves to the top and appears once.
         */
        fun addFeedItem(item: FeedItem) {
            val id = item.id
            val iterator = myFeedItems.iterator()
            while (iterator.hasNext()) {
                val feedItem = iterator.next()
                if (id == feedItem.id) {
                    iterator.remove()
                }
            }
            myFeedItems.add(0, item)
            myUiUpdater.requestUpdating()
        }
    }

    companion object {
        @Deprecated("")
        private val LOG = Logger.getInstance(UpsourceFeedToolWindowPanel::class.java)
        @Deprecated("")
        private val FEED_LOADING_STEP = 20
        @Deprecated("")
        private val DEFAULT_LIMIT = FEED_LOADING_STEP
    }
}
