/*
 * Keeps one UpsourceEvent per descriptor for a project, attaches listeners to those events and
 * keeps their server subscriptions in step through a SimpleUpdater that merges queued requests.
 * Adding a listener, or removing the last listener of an event, queues UPDATE_SUBSCRIPTIONS.
 * Settings changes and connector or connection events queue RESUBSCRIBE_ALL, and dispose queues
 * UNSUBSCRIBE_ALL. Each action resolves settings and the connector, does the server calls on a
 * pooled thread and then posts runAfter back with invokeLater. The myEvents map is used from
 * several threads and guarded by synchronizing on itself; its values are copied out before any
 * subscribe or unsubscribe call.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NullableComputable;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceClient;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.DisposableUtilities;
import com.jetbrains.upsource.idea.util.SimpleUpdater;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;
import com.jetbrains.upsource.idea.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Please note that after addition listener there is an asynchronous process to subscribe on the server
 * and only when it is completed listener will be triggered, so it is not guaranteed that listener will be notified
 * of event that was fired AFTER listener was added, but BEFORE subscription was made for this listener.
 */
public class UpsourceEventsManager extends UpsourceProjectService {
  /**
   * Filled lazily by doWithEvent and pruned by doUpdateSubscription; every read or write
   * synchronizes on the map itself, because pooled threads touch it too.
   */
  @NotNull private final Map<UpsourceEventDescriptor<?>, UpsourceEvent<?>> myEvents = new HashMap<>();
  /**
   * Last seen settings values, compared in the settings listener to detect a real change; both
   * stay null until initialize runs.
   */
  @Nullable private String myProjectId;
  @Nullable private String myUpsourceUrl;

  public UpsourceEventsManager(@NotNull Project project) {
    super(project);
  }

  @Nullable
  public static UpsourceEventsManager getInstance(@NotNull Project project) {
    // Done as a read action so the disposed check and the service lookup see one state; yields
    // null once the project is disposed.
    return ApplicationManager.getApplication().runReadAction(
      (NullableComputable<UpsourceEventsManager>)() -> project.isDisposed()
      ? null
      : ServiceManager.getService(project, UpsourceEventsManager.class)
    );
  }

  public <T> void addListener(@NotNull UpsourceEventDescriptor<T> descriptor, @NotNull UpsourceEventListener<T> listener, @Nullable Disposable disposable) {
    doWithEvent(descriptor, event -> {
      // An already disposed owner gets no listener, so nothing is left registered that no disposer
      // would remove.
      if (disposable != null && DisposableUtilities.isDisposed(disposable)) return;
      event.addListener(listener);
      if (disposable != null) {
        // Removal is tied to the owner's lifetime and may in turn queue a subscription update.
        Disposer.register(disposable, () -> removeListener(descriptor, listener));
      }
      updateSubscriptions();
    });
  }

  public <T> void addListener(@NotNull UpsourceEventDescriptor<T> descriptor, @NotNull UpsourceEventListener<T> listener) {
    addListener(descriptor, listener, null);
  }

  public <T> void removeListener(@NotNull UpsourceEventDescriptor<T> descriptor, @NotNull UpsourceEventListener<T> listener) {
    doWithEvent(descriptor, event -> {
      event.removeListener(listener);
      // Only the last listener leaving matters, since doUpdateSubscription drops and unsubscribes
      // events without listeners.
      if (!event.hasListeners()) {
        updateSubscriptions();
      }
    });
  }

  private <T> void doWithEvent(@NotNull UpsourceEventDescriptor<T> descriptor, @NotNull Consumer<UpsourceEvent<T>> eventConsumer) {
    synchronized (myEvents) {
      //noinspection unchecked
      eventConsumer.accept((UpsourceEvent<T>)myEvents.computeIfAbsent(descriptor, it -> new UpsourceEvent<>(this, it, it.isResubscribeIfTriggered())));
    }
  }

  @Override
  public void dispose() {
    // mergeParams lets UNSUBSCRIBE_ALL replace whatever action is still pending, and it is never
    // replaced itself.
    myUpdater.requestUpdating(MyUpdateAction.UNSUBSCRIBE_ALL);
    if (myListenersDisposable != null) {
      // Detaches the auth and client listeners so no further RESUBSCRIBE_ALL requests are queued.
      Disposer.dispose(myListenersDisposable);
    }
  }

  private void unsubscribeAll(@NotNull Runnable runAfter) {
    final Collection<UpsourceEvent<?>> events;
    synchronized (myEvents) {
      // Snapshot taken under the lock so the server calls below don't hold myEvents.
      events = new ArrayList<>(myEvents.values());
    }
    Util.executeOnPooledThread(() -> {
      try {
        for (UpsourceEvent<?> event : events) {
          event.unsubscribe();
        }
      }
      finally {
        // In finally so the updater's runAfter is still invoked when an unsubscribe throws.
        Util.invokeLater(runAfter);
      }
    });
  }

  @SuppressWarnings("unused")
  @TestOnly
  public void dropCache() {
    myProjectId = null;
    myUpsourceUrl = null;
  }

  @Override
  public void initialize() {
    final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    // Without settings there are no cached values and no connection listeners.
    if (settings == null) return;
    myProjectId = settings.getProjectId();
    myUpsourceUrl = settings.getUpsourceUrl();
    settings.addListener(() -> {
      final UpsourceProjectSettings s = UpsourceProjectSettings.getInstance(myProject);
      if (s == null) return;

      final String newProjectId = s.getProjectId();
      final String newUpsourceUrl = s.getUpsourceUrl();
      // Only a changed project id or URL triggers rewiring; for example, the same id with a new
      // URL still resubscribes.
      if (!Objects.equals(newProjectId, myProjectId) || !Objects.equals(newUpsourceUrl, myUpsourceUrl)) {
        myProjectId = newProjectId;
        myUpsourceUrl = newUpsourceUrl;
        addConnectionListeners();
        myUpdater.requestUpdating(MyUpdateAction.RESUBSCRIBE_ALL);
      }
    });
    addConnectionListeners();
  }

  public void updateSubscriptions() {
    // Posts to the event thread when the caller is elsewhere, then queues the action.
    Util.invokeLaterIfNeeded(() -> myUpdater.requestUpdating(MyUpdateAction.UPDATE_SUBSCRIPTIONS));
  }

  /**
   * Parent of the auth and client listeners; replaced on each addConnectionListeners call and
   * disposed in dispose.
   */
  private Disposable myListenersDisposable;

  private void addConnectionListeners() {
    // Disposing the old parent removes the listeners of the previous setup so they don't pile up.
    if (myListenersDisposable != null) {
      Disposer.dispose(myListenersDisposable);
    }
    myListenersDisposable = new Disposable() {
      @Override
      public void dispose() {
      }
    };
    final AuthManager authManager = AuthManager.getInstance(myProject);
    if (authManager != null) {
      authManager.addListener(connector -> {
        if (connector == null || myProject.isDisposed()) return;
        // A new connector means a new server session, so every event is subscribed again.
        myUpdater.requestUpdating(MyUpdateAction.RESUBSCRIBE_ALL);
        final UpsourceClient.Listener connectionListener = new UpsourceClient.Listener() {
          @Override
          public void connected() {
            // Posted to the event thread, with the project checked again at run time.
            Util.invokeLater(() -> {
              if (!myProject.isDisposed()) {
                myUpdater.requestUpdating(MyUpdateAction.RESUBSCRIBE_ALL);
              }
            });
          }

          @Override
          public void connectionError(@NotNull Throwable t) {
          }
        };
        // Registered under the same parent, so replacing that parent also detaches this client
        // listener.
        connector.getClient().addListener(connectionListener, myListenersDisposable);
      }, myListenersDisposable);
    }
  }

  public enum MyUpdateAction {
    UPDATE_SUBSCRIPTIONS,
    RESUBSCRIBE_ALL,
    UNSUBSCRIBE_ALL
  }

  private final SimpleUpdater<MyUpdateAction> myUpdater = new SimpleUpdater<MyUpdateAction>(ApplicationManager.getApplication()) {
    @Override
    protected void performUpdate(@NotNull MyUpdateAction action, @NotNull Runnable runAfter) {
      // Each branch passes runAfter on, and the paths below run it on every outcome, including
      // early exits.
      switch (action) {
        case UPDATE_SUBSCRIPTIONS:
          updateSubscriptions(false, runAfter);
          break;
        case RESUBSCRIBE_ALL:
          updateSubscriptions(true, runAfter);
          break;
        case UNSUBSCRIBE_ALL:
          unsubscribeAll(runAfter);
          // The updater is disposed right after the unsubscribe is scheduled, while that work
          // continues on the pooled thread.
          Disposer.dispose(myUpdater);
          break;
      }
    }

    @NotNull
    @Override
    protected MyUpdateAction mergeParams(@NotNull MyUpdateAction oldParams, @NotNull MyUpdateAction newParams) {
      // A queued UPDATE_SUBSCRIPTIONS must not downgrade a pending RESUBSCRIBE_ALL, since
      // resubscribing covers the plain update; a pending UNSUBSCRIBE_ALL is never replaced; any other
      // pair lets the newer action win, so UNSUBSCRIBE_ALL overrides whatever was queued.
      if (oldParams == MyUpdateAction.UNSUBSCRIBE_ALL) return oldParams;
      // For example, a pending UPDATE_SUBSCRIPTIONS followed by RESUBSCRIBE_ALL becomes
      // RESUBSCRIBE_ALL, because the newer action wins.
      return oldParams == MyUpdateAction.RESUBSCRIBE_ALL && newParams == MyUpdateAction.UPDATE_SUBSCRIPTIONS
             ? MyUpdateAction.RESUBSCRIBE_ALL
             : newParams;
    }
  };

  private void updateSubscriptions(boolean resubscribing, @NotNull Runnable runAfter) {
    final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    final String projectId = settings != null ? settings.getProjectId() : null;
    // With no project id there is nothing to subscribe, yet runAfter still runs so the update
    // completes.
    if (projectId == null || projectId.isEmpty()) {
      runAfter.run();
      return;
    }
    AuthManager.getUpsourceConnector(myProject, connector -> {
      if (connector == null) {
        runAfter.run();
        return;
      }
      // Server calls happen off the event thread, and runAfter goes back with invokeLater.
      Util.executeOnPooledThread(() -> {
        try {
          doUpdateSubscription(projectId, connector, resubscribing);
        }
        finally {
          Util.invokeLater(runAfter);
        }
      });
    }, null, false);
  }

  /**
   * Unsubscribes and drops all events that have no listeners,
   * then subscribes the remaining ones (unsubscribing them first when resubscribing).
   */
  private void doUpdateSubscription(@NotNull String projectId, @NotNull UpsourceConnector client, boolean resubscribing) {
    final List<UpsourceEvent<?>> events = new ArrayList<>();
    final List<UpsourceEvent<?>> removedEvents = new ArrayList<>();
    // Pruning happens under the lock, while the unsubscribe and subscribe calls run after it is
    // released.
    synchronized (myEvents) {
      for (Iterator<UpsourceEvent<?>> iterator = myEvents.values().iterator(); iterator.hasNext(); ) {
        final UpsourceEvent<?> event = iterator.next();
        if (!event.hasListeners()) {
          removedEvents.add(event);
          iterator.remove();
        } else {
          events.add(event);
        }
      }
    }
    // These events are gone from the map, so a later addListener for the same descriptor creates a
    // fresh event.
    for (UpsourceEvent<?> removedEvent : removedEvents) {
      removedEvent.unsubscribe();
    }
    for (UpsourceEvent<?> event : events) {
      if (resubscribing) {
        // The old server subscription is released before subscribing again, for example after the
        // URL or project changed.
        event.unsubscribe();
      }
      event.subscribe(projectId, client, resubscribing);
    }
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  public <T> void fireEvent(@NotNull UpsourceEventDescriptor<T> descriptor, @Nullable T parameter) {
    // Fires locally to the listeners present now, under the lock, and creates an empty event if
    // the descriptor had none.
    doWithEvent(descriptor, event -> event.fire(parameter));
  }
}
