/*
 * Gives the generic parameterless updater its work for diff discussions: an update is a provider
 * reload. The same provider is also passed to the base updater alongside the component the updater
 * is tied to.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams
import javax.swing.JComponent

/**
 * Updater that reloads discussions through the provider; runAfter runs only once the reload has
 * called back.
 */
class DiffDiscussionsUpdater internal constructor(
    private val provider: DiscussionsDiffProviderImpl,
    component: JComponent
) : SimpleUpdaterWithoutParams(provider, component) {
    override fun performUpdate(runAfter: Runnable) = provider.reloadDiscussions { runAfter.run() }
}
