// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  protected final Project myProject;

  /**
   * The title is dropped here, whereas the IDE's Task keeps it.
   */
  protected Task(Project project, String title) {
    myProject = project;
  }

  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() { }

  public void onCancel() { }

  public void onThrowable(Throwable error) { com.intellij.openapi.diagnostic.Logger.getInstance(Task.class).error(error); }

  public void onFinished() { }

  public Project getProject() { return myProject; }

  public abstract static class Backgroundable extends Task {
    public Backgroundable(Project project, String title, boolean canBeCancelled) { super(project, title); }

    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption option) { super(project, title); }
  }

  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) { super(project, title); }
  }
}
