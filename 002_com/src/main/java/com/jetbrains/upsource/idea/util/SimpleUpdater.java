package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility for reducing flooding.
 * It ensures that updating is completely stopped before running next time.
 * Therefore all widely used fields can be simply cached during updating (instead of making immutable copies).
 * <p/>
 * Updating is started on the calling thread or, when delayed, through an internal {@code Alarm}.
 * <p/>
 * Implementations should be executed in EDT:
 * {@link #requestUpdating(Object)} and {@link #requestUpdating(Object, boolean)}
 * and implementation of {@link #performUpdate(Object, Runnable)} which runs until {@code runAfter} is invoked.
 */
public abstract class SimpleUpdater<Params> implements Disposable {
  private static final Logger LOG = Logger.getInstance(SimpleUpdater.class);
  private static final int DELAY_MILLIS = 300;

  /**
   * Stays true from the first request until a continuation finds nothing pending.
   */
  private boolean myRunningNow;
  private boolean myNextRunningScheduled;
  @Nullable
  private Params myNextRunningParams;

  @NotNull
  private final Alarm myAlarm;
  @Nullable
  JComponent myComponent;

  /**
   * Creates {@code Alarm} for recurrent updating.
   * <p/>
   * Updating uses the modality state of {@code component} if given, otherwise {@code ModalityState.defaultModalityState()}.
   * <p/>
   * {@code parent} can be null when the updater is disposed in another way.
   */
  public SimpleUpdater(@Nullable Disposable parent, @Nullable JComponent component) {
    myComponent = component;
    // The alarm is a child of this updater, so disposal cancels its pending requests.
    myAlarm = new Alarm(this);
    if (parent != null) {
      Disposer.register(parent, this);
    }
  }

  public SimpleUpdater(@Nullable Disposable parent) {
    this(parent, null);
  }

  /**
   * Updating is done at once.
   */
  public void requestUpdating(@NotNull Params params) {
    requestUpdating(params, false);
  }

  public void requestUpdating(@NotNull Params params, boolean delayed) {
    Util.assertDispatchThread();

    // While a run is in progress, requests are only queued. Several queued requests merge through
    // mergeParams into a single follow-up run.
    if (myRunningNow) {
      myNextRunningScheduled = true;
      myNextRunningParams = myNextRunningParams != null ? mergeParams(myNextRunningParams, params) : params;
    }
    else {
      // Also set for delayed requests, so requests made during the delay are queued instead of
      // starting a second run.
      myRunningNow = true;
      if (delayed) {
        myAlarm.addRequest(() ->
                             update(params), DELAY_MILLIS, getModalityState());
      }
      else {
        update(params);
      }
    }
  }

  /**
   * Drops only the pending request. A run in progress still finishes and then calls
   * updatingFinished.
   */
  public void clearQueue() {
    myNextRunningScheduled = false;
    myNextRunningParams = null;
  }

  /**
   * Merges two pending requests if another one has arrived while the first one is still running.
   * Sub-classes may override this method if they can provide more efficient ways of merging parameters.
   * <p/>
   * Default implementation takes the last parameters and discards anything else.
   */
  @NotNull
  protected Params mergeParams(@NotNull @SuppressWarnings("UnusedParameters") Params oldParams, @NotNull Params newParams) {
    return newParams;
  }

  private void update(@NotNull Params params) {
    Runnable r = new Runnable() {
      private boolean myExecuted;

      @Override
      public void run() {
        // runAfter may be called more than once, for example by performUpdate and again by the
        // catch block. Only the first call counts.
        if (myExecuted) {
          return;
        }

        myExecuted = true;
        // After disposal the chain stops here, and myRunningNow stays true.
        if (myAlarm.isDisposed()) {
          return;
        }

        Runnable r = () -> {
          if (myNextRunningScheduled) {
            myNextRunningScheduled = false;
            Params nextParams = myNextRunningParams;
            assert nextParams != null;
            myNextRunningParams = null;
            update(nextParams);
          }
          else {
            myRunningNow = false;
            updatingFinished();
          }
        };

        // Unit tests continue synchronously. Otherwise the next step waits DELAY_MILLIS, so runs
        // start at least 300 ms apart.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          r.run();
        }
        else {
          myAlarm.addRequest(r, DELAY_MILLIS, getModalityState());
        }
      }
    };

    try {
      performUpdate(params, r);
    }
    catch (Throwable throwable) {
      // Any failure still releases the running state through runAfter. Cancellation is the only
      // case not logged.
      if (!(throwable instanceof ProcessCanceledException)) {
        LOG.error(throwable);
      }

      r.run();
    }
  }

  public boolean isRunningNow() {
    Util.assertDispatchThread();
    return myRunningNow;
  }

  /**
   * Every call should invoke {@code runAfter} even if updating will be canceled or fail for unexpected reasons.
   */
  protected abstract void performUpdate(@NotNull Params params, @NotNull Runnable runAfter);

  @NotNull
  protected ModalityState getModalityState() {
    return myComponent != null ? ModalityState.stateForComponent(myComponent) : ModalityState.defaultModalityState();
  }

  // called when updating has finished and no further request is pending
  protected void updatingFinished() {
  }

  @Override
  public void dispose() {
  }
}
