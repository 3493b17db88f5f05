/*
 * Deferred step that writes one captured file and revision pair into the diff provider's current
 * ids. The pair is fixed at construction, so every call writes the same values.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.jetbrains.upsource.idea.reviews.details.FileIdAndRevisionId

internal class SetFileIdAndRevisionIdCallback(
    private val provider: DiscussionsDiffProviderImpl,
    private val fileIdAndRevisionId: FileIdAndRevisionId
) : () -> Unit {
    /**
     * Copies both ids in one step, so the provider never holds a file id from one request with a
     * revision id from another.
     */
    override fun invoke() {
        with(provider) {
            fileId = fileIdAndRevisionId.fileId
            revisionId = fileIdAndRevisionId.revisionId
        }
    }
}
