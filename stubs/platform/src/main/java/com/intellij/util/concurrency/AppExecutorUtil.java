// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.concurrency;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AppExecutorUtil {
  private static final ExecutorService ourService = Executors.newCachedThreadPool(threads("Application pool"));

  private static ThreadFactory threads(String name) {
    return r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    };
  }

  public static ExecutorService getAppExecutorService() { return ourService; }

  /** A pool of at most maxThreads threads, shut down when parent is disposed. */
  public static ExecutorService createBoundedApplicationPoolExecutor(String name, Executor backendExecutor, int maxThreads,
                                                                     Disposable parent) {
    // backendExecutor is ignored for new threads; the IntelliJ Platform's bounded executor runs
    // tasks on that backend.
    ExecutorService service = Executors.newFixedThreadPool(maxThreads, threads(name));
    Disposer.register(parent, service::shutdownNow);
    return service;
  }
}
