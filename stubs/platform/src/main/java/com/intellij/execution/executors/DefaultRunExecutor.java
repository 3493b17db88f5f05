// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultRunExecutor implements Executor {
  private static final Executor ourInstance = new DefaultRunExecutor();

  public static Executor getRunExecutorInstance() { return ourInstance; }
}
