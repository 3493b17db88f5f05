/*
 * Fixed set of search presets, each pairing a label for display with the query text it stands for.
 */
package com.jetbrains.upsource.idea.reviews;

import org.jetbrains.annotations.NotNull;

/**
 * Queries offered in the reviews search field. DRAFTS is answered from the local draft reviews,
 * never sent to the server.
 */
public enum ReviewPredefinedFilter {
  ASSIGNED("Assigned to me", "state: open and reviewer: me"),
  MENTIONED("Mentioning me", "state: open and mention: me"),
  DRAFTS("Drafts", "#drafts");

  @NotNull private final String myPresentableText;
  @NotNull private final String myQuery;

  /**
   * Constants are built only through this constructor, so both strings are set once, are never
   * null and never change.
   */
  ReviewPredefinedFilter(@NotNull String presentableText, @NotNull String query) {
    myPresentableText = presentableText;
    myQuery = query;
  }

  @NotNull
  public String getPresentableText() {
    return myPresentableText;
  }

  @NotNull
  public String getQuery() {
    return myQuery;
  }
}
