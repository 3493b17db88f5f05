/*
 * Abstract view of one inspection finding: the text range it covers, its message, and an optional
 * attributes key name and HighlightSeverity.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceInspectionReport {
  @NotNull
  public abstract TextRange getRange();
  @NotNull
  public abstract String getMessage();
  @Nullable
  public abstract String getAttributesKeyName();

  @Nullable
  public abstract HighlightSeverity getSeverity();
}
