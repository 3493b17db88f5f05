/*
 * Manages one server-event subscription and the listeners that want its results. subscribe asks
 * the descriptor to register an EventCallbackImpl and records the callback and the returned
 * Disposable under mySubscriptionLock. Each result is passed to Util.invokeLater, where a copy of
 * the listener list gets onEventTriggered. unsubscribe cancels the callback before disposing, so
 * results already queued are dropped. When the resubscribe flag is set, a triggered event drops
 * the callback and asks the events manager to update subscriptions.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceEvent<T> {
  private static final Logger LOG = Logger.getInstance(UpsourceEvent.class);

  @NotNull private final UpsourceEventsManager myUpsourceEventsManager;

  @NotNull private final UpsourceEventDescriptor<T> myDescriptor;

  /**
   * Guards mySubscriptionCallback and mySubscriptionDisposable; a non-null callback is what marks
   * the event as subscribed.
   */
  @NotNull private final Object mySubscriptionLock = new Object();
  @Nullable private EventCallback<T> mySubscriptionCallback;
  @Nullable private Disposable mySubscriptionDisposable;

  /**
   * Guarded by synchronizing on the list itself; notification loops iterate over copies, so a
   * listener may add or remove listeners while being called.
   */
  protected final List<UpsourceEventListener<T>> myListeners = new ArrayList<>();
  private final boolean myResubscribeIfTriggered;

  public UpsourceEvent(@NotNull UpsourceEventsManager upsourceEventsManager,
                       @NotNull UpsourceEventDescriptor<T> descriptor,
                       boolean resubscribeIfTriggered) {
    myUpsourceEventsManager = upsourceEventsManager;
    myDescriptor = descriptor;
    myResubscribeIfTriggered = resubscribeIfTriggered;
  }

  public void addListener(@NotNull UpsourceEventListener<T> listener) {
    synchronized (myListeners) {
      myListeners.add(listener);
    }
  }

  public void removeListener(@NotNull UpsourceEventListener<T> listener) {
    synchronized (myListeners) {
      myListeners.remove(listener);
    }
  }

  /**
   * Must run off the dispatch thread. Returns early if a callback is already recorded, and records
   * nothing when the descriptor returns null, so a later call tries again. With resubscribing
   * true, every listener gets onResubscribed in a later Util.invokeLater run.
   */
  public void subscribe(@NotNull String projectId,
                        @NotNull UpsourceConnector client,
                        boolean resubscribing) {
    Util.assertNotDispatchThread();

    // already subscribed
    synchronized (mySubscriptionLock) {
      if (mySubscriptionCallback != null) {
        return;
      }
    }

    final EventCallback<T> subscriptionCallback = new EventCallbackImpl(myResubscribeIfTriggered);
    final Disposable subscriptionDisposable = myDescriptor.subscribe(projectId, client, subscriptionCallback);
    if (subscriptionDisposable == null) return;

    synchronized (mySubscriptionLock) {
      mySubscriptionCallback = subscriptionCallback;
      mySubscriptionDisposable = subscriptionDisposable;
    }

    if (resubscribing) {
      Util.invokeLater(() -> {
        final List<UpsourceEventListener<T>> listeners;
        synchronized (myListeners) {
          listeners = new ArrayList<>(myListeners);
        }
        for (UpsourceEventListener<T> listener : listeners) {
          listener.onResubscribed();
        }
      });
    }
  }

  /**
   * Cancels the callback first, so results already queued with Util.invokeLater are ignored. The
   * disposable is taken and cleared under the lock, so two callers never dispose the same one, and
   * disposal exceptions are only logged at debug level.
   */
  public void unsubscribe() {
    Util.assertNotDispatchThread();

    invalidateCurrentSubscription();

    Disposable disposable;
    synchronized (mySubscriptionLock) {
      disposable = mySubscriptionDisposable;
      mySubscriptionDisposable = null;
    }
    if (disposable != null) {
      try {
        Disposer.dispose(disposable);
      }
      catch (Exception e) {
        LOG.debug(e);
      }
    }
  }

  /**
   * Clears the callback and sets its canceled flag, so queued work for it does nothing and
   * subscribe no longer returns early.
   */
  private void invalidateCurrentSubscription() {
    synchronized (mySubscriptionLock) {
      EventCallback<T> callback = mySubscriptionCallback;
      if (callback != null) {
        mySubscriptionCallback = null;
        callback.cancel();
      }
    }
  }

  public boolean hasListeners() {
    synchronized (myListeners) {
      return !myListeners.isEmpty();
    }
  }

  /**
   * Feeds a value through the current callback as if the server had sent it; with no subscription
   * the value is dropped.
   */
  public void fire(@Nullable T parameter) {
    EventCallback<T> callback;
    synchronized (mySubscriptionLock) {
      callback = mySubscriptionCallback;
    }

    if (callback != null) {
      callback.onSuccess(parameter);
    }
  }

  /**
   * myCanceled is volatile because cancel and the queued lambdas can run on different threads.
   */
  public class EventCallbackImpl extends EventCallback<T> {
    private final boolean myResubscribeWhenTriggered;

    private volatile boolean myCanceled;

    private EventCallbackImpl(boolean resubscribeWhenTriggered) {
      myResubscribeWhenTriggered = resubscribeWhenTriggered;
    }

    @Override
    public void onFailure(@NotNull final Throwable caught) {
      LOG.debug(caught);
      // a failed subscription switches the plugin to offline mode
      Util.invokeLater(() -> {
        // The offline switch is skipped if this callback was canceled or the project disposed by
        // the time the queued code runs.
        if (!myCanceled && !myUpsourceEventsManager.getProject().isDisposed()) {
          AuthManager authManager = AuthManager.getInstance(myUpsourceEventsManager.getProject());
          if (authManager != null) {
            authManager.enableOfflineMode();
          }
        }
      });
    }

    @Override
    public void cancel() {
      myCanceled = true;
    }

    @Override
    public void onSuccess(final @Nullable T result) {
      Util.invokeLater(() -> {
        if (!myCanceled && !myUpsourceEventsManager.getProject().isDisposed()) {
          // Invalidating first clears mySubscriptionCallback, so a subscribe call made during the
          // manager's update is not stopped by the already-subscribed check; listeners are
          // notified afterwards.
          if (myResubscribeWhenTriggered) {
            invalidateCurrentSubscription();
            myUpsourceEventsManager.updateSubscriptions();
          }

          final List<UpsourceEventListener<T>> listeners;
          synchronized (myListeners) {
            listeners = new ArrayList<>(myListeners);
          }
          for (UpsourceEventListener<T> listener : listeners) {
            listener.onEventTriggered(result);
          }
        }
      });
    }
  }
}
