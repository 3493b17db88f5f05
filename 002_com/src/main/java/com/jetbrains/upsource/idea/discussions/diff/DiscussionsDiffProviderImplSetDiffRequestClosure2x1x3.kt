package com.jetbrains.upsource.idea.discussions.diff

internal class DiscussionsDiffProviderImplSetDiffRequestClosure2x1x3(private val provider: DiscussionsDiffProviderImpl) : () -> Unit {
    /**
     * Asks the updater for a refresh rather than reloading directly.
     */
    override fun invoke() = provider.discussionsUpdater.requestUpdating()
}
