/*
 * Styling for one span of query text, given as a start and a length plus the editor text
 * attributes to apply.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.editor.markup.TextAttributes;

import org.jetbrains.annotations.NotNull;

public abstract class QueryAssistStyleRange {
  public abstract int getStart();

  public abstract int getLength();

  @NotNull
  public abstract TextAttributes getTextAttributes();
}
