/*
 * SimpleUpdater variant for updates that need no input. Every request passes one shared
 * placeholder object, and performUpdate drops it before calling the runAfter-only variant.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleUpdaterWithoutParams extends SimpleUpdater<Object> {
  private static final Object PARAMS = new Object();

  public SimpleUpdaterWithoutParams(@Nullable Disposable parent, @Nullable JComponent component) {
    super(parent, component);
  }

  /**
   * Requests updating with a shared placeholder parameter.
   */
  public void requestUpdating() {
    // The default merge keeps the newest params, so requests made during a run collapse into one
    // follow-up run.
    requestUpdating(PARAMS);
  }

  @Override
  protected void performUpdate(@NotNull Object params, @NotNull Runnable runAfter) {
    performUpdate(runAfter);
  }

  protected abstract void performUpdate(@NotNull Runnable runAfter);
}
