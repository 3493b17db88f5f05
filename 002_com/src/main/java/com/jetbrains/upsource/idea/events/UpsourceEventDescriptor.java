/*
 * Describes how to open one kind of server-event subscription: subscribe registers the callback
 * for a project through the connector and returns a Disposable that ends it. UpsourceEvent treats
 * a null result as no subscription.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UpsourceEventDescriptor<T> {
  boolean isResubscribeIfTriggered();

  @Nullable
  Disposable subscribe(@NotNull final String projectId,
                       @NotNull final UpsourceConnector client,
                       @NotNull final EventCallback<T> callback);
}
