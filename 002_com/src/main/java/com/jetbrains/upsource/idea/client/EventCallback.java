/*
 * Base for callbacks with three outcomes: success with a possibly null result, failure with a
 * non-null Throwable, and cancel.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EventCallback<T> {
  public abstract void onSuccess(@Nullable T result);

  public abstract void onFailure(@NotNull Throwable caught);

  public abstract void cancel();
}
