// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Application extends ComponentManager {
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  public boolean isUnitTestMode() { return false; }

  public boolean isDispatchThread() { return SwingUtilities.isEventDispatchThread(); }

  public void assertIsDispatchThread() {
    if (!isDispatchThread()) throw new IllegalStateException("Access is allowed from event dispatch thread only.");
  }

  public void invokeLater(Runnable runnable) { SwingUtilities.invokeLater(runnable); }

  /**
   * The modality state is ignored and the runnable is queued at once, while the platform holds it
   * until that modality state allows it.
   */
  public void invokeLater(Runnable runnable, ModalityState state) { invokeLater(runnable); }

  public void invokeAndWait(Runnable runnable, ModalityState state) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  /**
   * Runs the computation directly and takes no read lock, unlike the platform.
   */
  public <T> T runReadAction(Computable<T> computation) { return computation.compute(); }

  public Future<?> executeOnPooledThread(Runnable runnable) {
    return myPool.submit(() -> {
      try {
        runnable.run();
      }
      catch (Throwable t) {
        Logger.getInstance(Application.class).error(t);
      }
    });
  }

  /** Saves the persisted state of the application and of the open projects. */
  public void saveSettings() {
    save();
    for (Project project : ProjectManager.getInstance().getOpenProjects()) project.save();
  }
}
