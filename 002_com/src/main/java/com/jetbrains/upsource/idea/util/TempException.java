/*
 * Unchecked wrapper that carries a checked exception, so it can pass through code that cannot
 * declare it.
 */
package com.jetbrains.upsource.idea.util;

import org.jetbrains.annotations.NotNull;

public class TempException extends RuntimeException {
  private final Exception myException;

  public TempException(@NotNull Exception exception) {
    myException = exception;
  }

  @NotNull
  public Exception getException() {
    return myException;
  }
}
