/*
 * Subscribes to build status changes for a fixed list of revision ids and passes true to the base
 * constructor. Two descriptors are equal and hash alike when their id lists match in the same
 * order.
 */
package com.jetbrains.upsource.idea.events

import com.intellij.openapi.Disposable
import com.jetbrains.upsource.idea.client.EventCallback
import com.jetbrains.upsource.idea.client.UpsourceBuildsClient
import com.jetbrains.upsource.idea.client.UpsourceConnector

internal class BuildStatusChangedEventDescriptor(
    private val upsourceRevisionIds: List<String>
) : UpsourceEventDescriptorOverriddenEquals<Void, BuildStatusChangedEventDescriptor>(true) {

    override fun subscribe(
        projectId: String,
        connector: UpsourceConnector,
        callback: EventCallback<Void>
    ): Disposable? {
        // If there is no builds client, the safe call returns null and no subscription is made.
        val buildsClient = connector.client.buildsClient as UpsourceBuildsClient?
        return buildsClient?.subscribeBuildStatusChanged(
            projectId, upsourceRevisionIds, callback
        )
    }

    override fun selfEquals(that: BuildStatusChangedEventDescriptor)
        = upsourceRevisionIds == that.upsourceRevisionIds

    override fun hashCode() = upsourceRevisionIds.hashCode()
}
