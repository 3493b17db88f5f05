package com.jetbrains.upsource.idea.discussions.diff

internal object DiscussionsDiffProviderImplSetDiffRequestClosure5 : () -> Unit {
    /**
     * Deliberately does nothing; a no-op callback.
     */
    override fun invoke() = Unit
}
