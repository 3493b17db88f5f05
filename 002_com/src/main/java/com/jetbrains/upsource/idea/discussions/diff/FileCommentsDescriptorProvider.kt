/*
 * Function object that builds a file-comments event descriptor for the provider's current file
 * each time it is called, with its other two arguments null. As a plain () -> descriptor, it can
 * be stored and called later.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.jetbrains.upsource.idea.events.FileCommentsEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventDescriptor

internal class FileCommentsDescriptorProvider(
    private val provider: DiscussionsDiffProviderImpl
) : () -> UpsourceEventDescriptor<Void> {
    /**
     * Reads provider.fileId at call time, not at construction, so the descriptor follows the most
     * recent request.
     */
    override fun invoke(): UpsourceEventDescriptor<Void> = FileCommentsEventDescriptor(provider.fileId, null, null)
}
