/*
 * Callback bound to one diff provider. Each call reads that provider's discussionsUpdater and
 * requests an update from it.
 */
package com.jetbrains.upsource.idea.discussions.diff

internal class RequestDiscussionsUpdateCallback(private val provider: DiscussionsDiffProviderImpl) : () -> Unit {
    /**
     * Asks the updater for a refresh rather than reloading directly.
     */
    override fun invoke() = provider.discussionsUpdater.requestUpdating()
}
