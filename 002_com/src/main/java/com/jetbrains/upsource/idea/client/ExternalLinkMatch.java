/*
 * Immutable record of one link found in text: its target url and the range of the matched text.
 * Both are non-null and set only in the constructor.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

public class ExternalLinkMatch {
  @NotNull
  private final String myTargetUrl;
  @NotNull
  private final TextRange myTextRange;

  public ExternalLinkMatch(@NotNull String targetUrl, @NotNull TextRange range) {
    myTargetUrl = targetUrl;
    myTextRange = range;
  }

  @NotNull
  public String getTargetUrl() {
    return myTargetUrl;
  }

  @NotNull
  public TextRange getTextRange() {
    return myTextRange;
  }
}
