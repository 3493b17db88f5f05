// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Runs tasks under an indicator that is current for the running thread; background tasks go to a pooled thread. */
public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> ourIndicator = new ThreadLocal<>();

  public static ProgressManager getInstance() { return INSTANCE; }

  public static void checkCanceled() {
    ProgressIndicator indicator = ourIndicator.get();
    if (indicator != null && indicator.isCanceled()) throw new ProcessCanceledException();
  }

  public ProgressIndicator getProgressIndicator() { return ourIndicator.get(); }

  /**
   * Just runs the runnable, so checkCanceled inside can still throw, whereas the IDE's version
   * holds cancellation off for the section.
   */
  public void executeNonCancelableSection(Runnable runnable) { runnable.run(); }

  public void run(Task task) {
    if (task instanceof Task.Backgroundable) {
      runProcessWithProgressAsynchronously((Task.Backgroundable)task, new EmptyProgressIndicator());
    }
    else {
      runTask(task, new EmptyProgressIndicator());
    }
  }

  public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator indicator) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> runTask(task, indicator));
  }

  /**
   * Runs the process on the calling thread with no progress window and ignores the title, project,
   * component and cancel flag, unlike the IDE, which shows a modal progress dialog.
   */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project,
                                                     JComponent parentComponent) {
    ProgressIndicator indicator = new EmptyProgressIndicator();
    try {
      runUnder(indicator, process);
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }

  private static void runUnder(ProgressIndicator indicator, Runnable process) {
    ProgressIndicator old = ourIndicator.get();
    ourIndicator.set(indicator);
    indicator.start();
    try {
      process.run();
    }
    finally {
      indicator.stop();
      ourIndicator.set(old);
    }
  }

  /** Runs the task, then reports the outcome on the event dispatch thread. */
  private static void runTask(Task task, ProgressIndicator indicator) {
    Throwable error = null;
    try {
      runUnder(indicator, () -> task.run(indicator));
    }
    catch (ProcessCanceledException e) {
      indicator.cancel();
    }
    catch (Throwable t) {
      error = t;
    }
    Throwable finalError = error;
    Runnable finish = () -> {
      try {
        if (finalError != null) task.onThrowable(finalError);
        else if (indicator.isCanceled()) task.onCancel();
        else task.onSuccess();
      }
      finally {
        task.onFinished();
      }
    };
    if (SwingUtilities.isEventDispatchThread()) finish.run(); else SwingUtilities.invokeLater(finish);
  }
}
