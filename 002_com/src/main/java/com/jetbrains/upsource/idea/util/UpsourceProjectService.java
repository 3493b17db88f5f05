/*
 * Base class for per-project services that holds the project and offers empty initialize and
 * dispose hooks for subclasses to override.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class UpsourceProjectService implements Disposable {
  @NotNull
  public final Project myProject;

  public UpsourceProjectService(@NotNull Project project) {
    myProject = project;
  }

  public void initialize() {
  }

  @Override
  public void dispose() {
  }
}
