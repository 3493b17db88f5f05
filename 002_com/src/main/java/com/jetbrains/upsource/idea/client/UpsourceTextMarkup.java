/*
 * Pairs a text range with the editor TextAttributes for it; subclasses must return non-null values
 * for both.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

public abstract class UpsourceTextMarkup {
  @NotNull
  public abstract TextRange getRange();

  @NotNull
  public abstract TextAttributes getAttributes();
}
