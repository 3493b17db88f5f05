/*
 * Shares one asynchronous activity among many callers. The first run call starts the activity;
 * later calls made while it is pending only queue their consumer, and the result is handed to
 * every queued consumer. Later callers may also open a waiting progress that blocks on
 * myProgressLock until the result stops it, showing text set through updateProgressText.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.UpsourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiConsumerRunner<T> {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.util.MultiConsumerRunner");

  private final List<Consumer<T>> myConsumers = new ArrayList<>();
  private final Object myProgressLock = new Object();

  private ProgressMode myProgressMode;
  private volatile boolean myProgressStopped;
  private volatile String myProgressText;

  public void run(@Nullable final Project project, @Nullable ProgressMode progressMode,
                  @NotNull final Consumer<Consumer<T>> activity, @NotNull Consumer<T> consumer) {

    // A modal progress cannot join an activity already running, so that caller gets null at once.
    if (!myConsumers.isEmpty() && progressMode instanceof ProgressMode.Modal) {
      LOG.error("Modal progress is not supported. Please use another progress mode.");
      consumer.consume(null);
      return;
    }

    myConsumers.add(consumer);
    // A null mode means no waiting progress is shown, so the stop flag is reset for a new one.
    if (myProgressMode == null) {//first progress
      myProgressStopped = false;
    }

    if (myConsumers.size() > 1) {
      // A waiting progress starts only when none is shown, or when the current one is not DEAF and
      // the new one is DEAF.
      if (project != null &&
          progressMode != null &&
          !(myProgressMode instanceof ProgressMode.Modal) &&
          myProgressMode != ProgressMode.DEAF &&                      // new progress is lower than old progress
          (progressMode == ProgressMode.DEAF || myProgressMode == null)) { // new progress is higher than old progress
        assert progressMode == ProgressMode.DEAF || progressMode == ProgressMode.BACKGROUND;

        myProgressMode = progressMode;

        // waits until consumer will be invoked before synchronization from manager
        Util.runUnderProgress(project, progressMode, UpsourceBundle.message("waiting.for.upsource.progress.title"), "", new SimpleTask() {
          @Override
          public void run() {
            synchronized (myProgressLock) {
              while (!myProgressStopped) {
                ProgressManager.checkCanceled();
                ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
                if (indicator != null) {
                  indicator.setText(getProgressText());
                }

                try {
                  // The 3000 ms timeout refreshes the text and the cancel check even without a
                  // notify; updateProgressText wakes the wait early.
                  myProgressLock.wait(3000);
                }
                catch (InterruptedException e) {
                  break;
                }
              }
            }
          }
        });
      }
      // Queued callers return without starting the activity again.
      return;
    }

    myProgressMode = progressMode;
    activity.consume(t -> {
      // The list is copied and cleared before the consumers run, so a consumer that calls run
      // again starts a fresh activity.
      List<Consumer<T>> consumers = new ArrayList<>(myConsumers);
      myConsumers.clear();

      synchronized (myProgressLock) {
        // Setting the stop flag under the lock and calling notifyAll lets every waiting task leave
        // its loop.
        myProgressStopped = true;
        myProgressMode = null;
        myProgressText = null;
        myProgressLock.notifyAll();
      }

      for (Consumer<T> c: consumers) {
        c.consume(t);
      }
    });
  }

  public boolean isProgressShown() {
    return myProgressMode != null;
  }

  @NotNull
  private String getProgressText() {
    synchronized (myProgressLock) {
      return myProgressText != null ? myProgressText : "";
    }
  }

  public boolean isRunning() {
    return !myConsumers.isEmpty();
  }

  public void updateProgressText(@Nullable String text) {
    synchronized (myProgressLock) {
      myProgressText = text;
      myProgressLock.notifyAll();
    }
  }
}
