/*
 * Subscribes to feed-change events for a project, either for the personal feed or for the general
 * one depending on a flag. When the client reports the operation as unsupported, the exception is
 * logged at debug level and no subscription is returned.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.FeedItemDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedChangedEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<FeedItemDescriptor, FeedChangedEventDescriptor> {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.events.FeedChangedEventDescriptor");
  private final boolean myPersonal;

  public FeedChangedEventDescriptor(boolean personal) {
    myPersonal = personal;
  }

  @Nullable
  @Override
  public Disposable subscribe(@NotNull String projectId, @NotNull UpsourceConnector connector, @NotNull EventCallback<FeedItemDescriptor> callback) {
    try {
      return connector.getClient().subscribeFeedChanged(projectId, myPersonal, callback);
    }
    catch (UnsupportedOperationException e) {
      LOG.debug(e);
    }
    // Callers must handle null, which here means the client threw UnsupportedOperationException.
    return null;
  }

  @Override
  protected boolean selfEquals(FeedChangedEventDescriptor that) {
    return myPersonal == that.myPersonal;
  }

  @Override
  public int hashCode() {
    // Consistent with selfEquals: descriptors are equal exactly when their personal flags match,
    // giving hash 1 or 0.
    return (myPersonal ? 1 : 0);
  }
}
