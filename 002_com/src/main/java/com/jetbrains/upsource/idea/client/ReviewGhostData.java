/*
 * Public final fields hold review data in one of two shapes. The first constructor refers to an
 * existing review id and leaves the title, branch flag, participants and discussions null. The
 * second describes a new review with all of those set and leaves existingReviewId null. Readers
 * can tell which shape they have by which fields are null.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.Pair;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReviewGhostData {

  public final String existingReviewId;
  public final List<RevisionMetaInfo> revisions;
  public final String title;
  /**
   * Boxed Boolean so that it can be null in the existing-review shape.
   */
  public final Boolean isBranchReview;
  public final List<Pair<String, ReviewParticipantRole>> participants;
  public final List<List<Pair<Long, String>>> discussions;


  public ReviewGhostData(@NotNull String existingReviewId, @NotNull List<RevisionMetaInfo> revisions) {
    this.existingReviewId = existingReviewId;
    this.revisions = revisions;
    this.title = null;
    this.isBranchReview = null;
    this.participants = null;
    this.discussions = null;
  }

  public ReviewGhostData(@NotNull List<RevisionMetaInfo> revisions,
                         @NotNull String title,
                         boolean isBranchReview,
                         @NotNull List<Pair<String, ReviewParticipantRole>> participants,
                         @NotNull List<List<Pair<Long, String>>> discussions) {
    this.existingReviewId = null;
    this.revisions = revisions;
    this.title = title;
    this.isBranchReview = isBranchReview;
    this.participants = participants;
    this.discussions = discussions;
  }
}
