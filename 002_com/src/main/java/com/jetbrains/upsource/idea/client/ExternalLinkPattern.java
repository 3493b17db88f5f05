/*
 * A link rule made of a regex Pattern and its url replacement; only the replacement is marked
 * non-null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalLinkPattern {
  @NotNull
  String getUrlReplacement();

  /**
   * Null when the pattern cannot be compiled.
   */
  @Nullable
  Pattern getPattern();
}
