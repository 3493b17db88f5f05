/*
 * Stateless function object that returns the ToggleShowDiscussionMarkersGloballyEventDescriptor.
 * Being an object, it is one instance shared by every caller.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.jetbrains.upsource.idea.events.ToggleShowDiscussionMarkersGloballyEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventDescriptor

internal object ToggleMarkersDescriptorProvider : () -> UpsourceEventDescriptor<Void> {
    /**
     * Returns the same shared descriptor object on every call, with no per-file data.
     */
    override fun invoke(): UpsourceEventDescriptor<Void> = ToggleShowDiscussionMarkersGloballyEventDescriptor
}
