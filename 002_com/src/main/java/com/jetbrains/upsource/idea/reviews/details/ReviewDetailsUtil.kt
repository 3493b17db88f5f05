/*
 * Caches per-project values by review id in the project's user data, and opens or reuses a
 * review-details tab in the Upsource tool window. A reused tab is matched by review id and simply
 * selected. A new tab gets an updater that reloads the review on change notifications and
 * refreshes the panel and tab title. The tab is added once, after 300 ms or when the panel
 * finishes loading, whichever comes first.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.reference.SoftReference
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import com.jetbrains.upsource.idea.UpsourceToolWindowFactory
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams
import com.jetbrains.upsource.idea.util.Util
import java.util.HashMap

/**
 * The map is created lazily under key on first use; a later call with the same reviewId replaces
 * the entry. Values are held through soft references, so they may be dropped under memory
 * pressure.
 */
fun <T> cacheValue(project: Project, reviewId: String, key: Key<MutableMap<String, SoftReference<T>>>, value: T) {
    var reviews: MutableMap<String, SoftReference<T>>? = project.getUserData(key)
    if (reviews == null) {
        reviews = HashMap()
        project.putUserData(key, reviews)
    }
    reviews.put(reviewId, SoftReference<T>(value))
}

fun <T> getCachedValue(project: Project, reviewId: String, key: Key<MutableMap<String, SoftReference<T>>>): T? {
    // Yields null when no map exists, no entry matches reviewId, or the soft reference was
    // cleared.
    return project.getUserData(key)?.get(reviewId)?.get()
}

fun openOrFindReviewDetailsTab(project: Project, review: Review): ReviewDetailsPanel? {
    val toolWindow = UpsourceToolWindowFactory.getToolWindow(project)
    return toolWindow?.contentManager?.let { contentManager ->
        val existingContent = findContent(contentManager, review)
        // An open tab for the same review id is selected and its panel returned; no new tab or
        // updater is created.
        if (existingContent != null) {
            contentManager.setSelectedContent(existingContent)
            return existingContent.component as ReviewDetailsPanel
        }

        val operationsHandler = review.operationsHandler
        val detailsPanel = ReviewDetailsPanel(project, review, operationsHandler)
        val content = ContentFactory.SERVICE.getInstance().createContent(detailsPanel, getContentTitle(review), false)
        val reviewDetailsUpdater = object : SimpleUpdaterWithoutParams(content, detailsPanel) {
            override fun performUpdate(runAfter: Runnable) {
                // The panel and title change only when a review was loaded, but runAfter runs in
                // both cases.
                operationsHandler.loadReview(project, { loadedReview ->
                    if (loadedReview != null) {
                        detailsPanel.review = loadedReview
                        content.displayName = getContentTitle(loadedReview)
                    }
                    runAfter.run()
                }, false)
            }
        }

        operationsHandler.subscribeToChanges(project, { reviewDetailsUpdater.requestUpdating() }, detailsPanel)
        // Disposing the tab content also disposes the panel.
        Disposer.register(content, detailsPanel)
        content.setPreferredFocusableComponent(detailsPanel.revisionsTable)

        // Adds the tab once: either after a short delay or when everything is loaded, whichever comes first
        val showingTabRunnable = object : Runnable {
            private var executed = false
            override fun run() {
                // This reset runs on both calls, from the delay and from load completion; only the
                // tab insertion is guarded by executed.
                detailsPanel.resetToDefaults()
                if (!executed) {
                    executed = true
                    if (!project.isDisposed) {
                        contentManager.addContent(content)
                        val toolWindow = UpsourceToolWindowFactory.getToolWindow(project)
                        toolWindow?.contentManager?.setSelectedContent(content, true)
                    } else {
                        // If the project closed in the meantime, the content is disposed instead,
                        // which also disposes the panel through the registration above.
                        Disposer.dispose(content)
                    }
                }
            }
        }

        Util.invokeAfterDelay(showingTabRunnable, 300L)
        detailsPanel.executeWhenEverythingIsLoaded { showingTabRunnable.run() }
        return detailsPanel
    }
}

private fun getContentTitle(review: Review): String {
    // Example: id "R-1" with title " Fix " gives "R-1: Fix", and "R-1: Fix (Closed)" if closed.
    var title = review.id + (if (review.title != null) ": ${review.title!!.trim()}" else "")
    if (review.isClosed) {
        title += " (Closed)"
    }
    return title
}

private fun findContent(contentManager: ContentManager, review: Review): Content? {
    for (content in contentManager.contents) {
        // Tabs whose component is not a ReviewDetailsPanel give null here and never match.
        if (review.id == getReview(content)?.id) {
            return content
        }
    }
    return null
}

fun getReview(content: Content): Review? {
    val component = content.component
    return if (component is ReviewDetailsPanel) component.review else null
}
