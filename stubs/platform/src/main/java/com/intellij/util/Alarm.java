// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs requests after a delay on the event dispatch thread or, one at a time, on a pooled thread; cancelled ones are dropped when due. */
public class Alarm implements Disposable {
  private static final ScheduledExecutorService ourTimer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "Alarm timer");
    thread.setDaemon(true);
    return thread;
  });
  private final List<Request> myRequests = new ArrayList<>();
  private final ExecutorService myPooled;
  private volatile boolean myDisposed;

  public enum ThreadToUse { POOLED_THREAD }

  public Alarm() { this(null); }

  public Alarm(Disposable parent) {
    this(parent, false);
  }

  public Alarm(ThreadToUse threadToUse, Disposable parent) {
    this(parent, true);
  }

  /** An alarm of the application lives as long as the process, as the plug-in's shared alarms (static ones) expect, through the host's restarts. */
  private Alarm(Disposable parent, boolean pooled) {
    myPooled = pooled ? AppExecutorUtil.createBoundedApplicationPoolExecutor("Alarm pool", AppExecutorUtil.getAppExecutorService(), 1, this) : null;
    if (parent != null && !(parent instanceof Application)) Disposer.register(parent, this);
  }

  /**
   * The modality state is ignored here; the IntelliJ Platform's Alarm waits for that modality
   * before running on the event dispatch thread.
   */
  public void addRequest(Runnable request, long delayMillis, ModalityState state) { addRequest(request, delayMillis); }

  public void addRequest(Runnable task, long delayMillis) {
    synchronized (myRequests) {
      if (myDisposed) return;
      Request request = new Request(task);
      myRequests.add(request);
      ourTimer.schedule(request, delayMillis, TimeUnit.MILLISECONDS);
    }
  }

  public boolean cancelRequest(Runnable task) {
    synchronized (myRequests) {
      return myRequests.removeIf(r -> r.myTask == task);
    }
  }

  public int cancelAllRequests() {
    synchronized (myRequests) {
      int count = myRequests.size();
      myRequests.clear();
      return count;
    }
  }

  boolean hasRequests() {
    synchronized (myRequests) {
      return !myRequests.isEmpty();
    }
  }

  public boolean isDisposed() { return myDisposed; }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }

  private class Request implements Runnable {
    final Runnable myTask;

    Request(Runnable task) { myTask = task; }

    @Override
    public void run() {
      synchronized (myRequests) {
        if (!myRequests.remove(this)) return;
      }
      Runnable task = () -> {
        if (!myDisposed) myTask.run();
      };
      if (myPooled != null) myPooled.execute(task); else SwingUtilities.invokeLater(task);
    }
  }
}
