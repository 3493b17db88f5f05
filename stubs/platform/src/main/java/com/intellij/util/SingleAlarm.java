// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import com.intellij.openapi.Disposable;

public class SingleAlarm extends Alarm {
  private final Runnable myTask;
  private final int myDelay;

  public SingleAlarm(Runnable task, int delay) { this(task, delay, null); }

  public SingleAlarm(Runnable task, int delay, Disposable parent) {
    super(parent);
    myTask = task;
    myDelay = delay;
  }

  /** Adds the request unless one is already pending. */
  public void request() {
    if (!hasRequests()) addRequest(myTask, myDelay);
  }

  public void cancelAndRequest() {
    cancel();
    addRequest(myTask, myDelay);
  }

  public void cancel() { cancelAllRequests(); }
}
