/*
 * Task that takes one argument, with an optional applyResults step that does nothing by default.
 */
package com.jetbrains.upsource.idea.util;

public abstract class ParametrizedTask<T> {
  public abstract void run(T task);

  public void applyResults() {
  }
}
