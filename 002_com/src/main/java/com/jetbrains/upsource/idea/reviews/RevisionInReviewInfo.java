/*
 * Immutable value for one commit in a draft review, holding what is needed to show it and to find
 * it again. Its identity is a VcsRevisionId built fresh on each call from the revision number and
 * author time. Both equals and hashCode go through that id, so they stay consistent for hash sets
 * and maps.
 */
package com.jetbrains.upsource.idea.reviews;

import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import org.jetbrains.annotations.NotNull;

/**
 * A local commit kept in a draft review. Two infos are equal when they name the same revision
 * (commit id and author time).
 */
public class RevisionInReviewInfo {
  /**
   * The author, full author string and root url may be null; only the number and message are
   * marked non-null.
   */
  private final String myAuthor;
  private final String myFullAuthorString;
  private final String myVcsRootUrl;
  @NotNull private final String myRevisionNumber;
  /**
   * Not part of equality, so a commit with a new commit time but the same number and author time
   * still matches.
   */
  private final long myCommitTime;
  /**
   * Part of identity: two infos with the same number but different author times are unequal.
   */
  private final long myAuthorTime;
  @NotNull private final String myCommitMessage;

  public RevisionInReviewInfo(String author, String fullAuthorString, String vcsRootUrl, @NotNull String revisionNumber,
                              long commitTime, long authorTime, @NotNull String commitMessage) {
    myAuthor = author;
    myFullAuthorString = fullAuthorString;
    myVcsRootUrl = vcsRootUrl;
    myRevisionNumber = revisionNumber;
    myCommitTime = commitTime;
    myAuthorTime = authorTime;
    myCommitMessage = commitMessage;
  }

  public String getAuthor() {
    return myAuthor;
  }

  public String getFullAuthorString() {
    return myFullAuthorString;
  }

  public String getVcsRootUrl() {
    return myVcsRootUrl;
  }

  @NotNull
  public String getRevisionNumber() {
    return myRevisionNumber;
  }

  public long getCommitTime() {
    return myCommitTime;
  }

  public long getAuthorTime() {
    return myAuthorTime;
  }

  @NotNull
  public String getCommitMessage() {
    return myCommitMessage;
  }

  @NotNull
  public VcsRevisionId getVcsRevisionId() {
    // Same id as VcsRevisionShortInfo.getVcsRevisionId: commit id and author time.
    return VcsRevisionId.Companion.create(myRevisionNumber, myAuthorTime);
  }

  @Override
  public boolean equals(Object o) {
    // For example, two infos with number abc and author time 100 are equal even if their messages,
    // authors or commit times differ.
    return this == o || o instanceof RevisionInReviewInfo && getVcsRevisionId().equals(((RevisionInReviewInfo)o).getVcsRevisionId());
  }

  @Override
  public int hashCode() {
    return getVcsRevisionId().hashCode();
  }
}
