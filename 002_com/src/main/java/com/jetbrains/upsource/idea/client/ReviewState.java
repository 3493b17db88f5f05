/*
 * Review state, whose toString gives "Open" or "Closed" rather than the constant name.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public enum ReviewState {
  OPEN("Open"),
  CLOSED("Closed");
  @NotNull
  private final String myName;

  ReviewState(@NotNull String name) {
    myName = name;
  }

  @Override
  @NotNull
  public String toString() {
    @NotNull String name = myName;
    return name;
  }
}
