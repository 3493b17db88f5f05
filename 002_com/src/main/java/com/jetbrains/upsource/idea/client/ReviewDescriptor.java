/*
 * Abstract review description in which the id, project, title and state are required. Removal,
 * participants, branch and the pull-request flag default to false, empty or null values unless a
 * subclass overrides them.
 */
package com.jetbrains.upsource.idea.client;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ReviewDescriptor {
  @NotNull
  public abstract String getReviewId();

  @NotNull
  public abstract String getProjectId();

  @NotNull
  public abstract String getTitle();

  @NotNull
  public abstract ReviewState getState();

  public boolean isRemoved() {
    return false;
  }

  @NotNull
  @Deprecated
  public List<ReviewParticipant> getParticipants() {
    return Collections.emptyList();
  }

  @Nullable
  public FullReviewInfo getFullInfo() {
      // Each call builds a new wrapper that returns this descriptor and calls getParticipants only
      // when asked, so an override of that deprecated method still shows through.
      return new FullReviewInfo() {
          @NotNull
          @Override
          public ReviewDescriptor getReviewDescriptor() {
              @NotNull ReviewDescriptor result = ReviewDescriptor.this;
              return result;
          }

          @NotNull
          @Override
          public List<ReviewParticipant> getParticipants() {
              @NotNull List<ReviewParticipant> result = ReviewDescriptor.this.getParticipants();
              return result;
          }
      };
  }

  /**
   * returns null if this is not pull request
   */
  public @Nullable String getBranch() {
    return null;
  }

  /**
   * always true if {@link #getBranch}!=null
   */
  public boolean isPullRequest() {
    // The default false matches the default null branch, so a subclass that overrides getBranch
    // must also override this to keep the rule above.
    return false;
  }
}
