/*
 * One completion suggestion: the value to insert with its group, description, prefix and suffix.
 * It also gives a caret offset and start and end offsets for both the completion span and the
 * matched span.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public abstract class QueryAssistSuggestion {
  public abstract int getCaret();

  public abstract int getCompletionStart();

  public abstract int getCompletionEnd();

  public abstract int getMatchingStart();

  public abstract int getMatchingEnd();

  @NotNull
  public abstract String getValue();

  @NotNull
  public abstract String getGroup();

  @NotNull
  public abstract String getDescription();

  @NotNull
  public abstract String getPrefix();

  @NotNull
  public abstract String getSuffix();
}
