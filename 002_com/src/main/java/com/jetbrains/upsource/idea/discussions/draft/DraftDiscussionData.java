/*
 * Holds the content of a discussion that is not yet posted: its text, the non-null range it
 * anchors to, and an optional review id, all fixed at construction.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DraftDiscussionData {

  @NotNull
  private final String myText;

  @NotNull
  private final TextRange myTextRange;

  @Nullable
  private final String myReviewId;

  public DraftDiscussionData(@NotNull String text, @NotNull TextRange textRange, @Nullable String reviewId) {
    myText = text;
    myTextRange = textRange;
    myReviewId = reviewId;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  public TextRange getTextRange() {
    return myTextRange;
  }

  @Nullable
  public String getReviewId() {
    return myReviewId;
  }
}
