/*
 * A singleton descriptor whose subscribe never touches the connector and returns an empty
 * Disposable, so nothing is registered and disposing does nothing.
 */
package com.jetbrains.upsource.idea.events

import com.intellij.openapi.Disposable
import com.jetbrains.upsource.idea.client.EventCallback
import com.jetbrains.upsource.idea.client.UpsourceConnector

object ToggleShowDiscussionMarkersGloballyEventDescriptor : UpsourceEventDescriptorBase<Void>() {

    override fun subscribe(
        projectId: String, connector: UpsourceConnector,
        callback: EventCallback<Void>
    ): Disposable? = Disposable {}
}
