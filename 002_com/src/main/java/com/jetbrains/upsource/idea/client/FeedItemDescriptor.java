/*
 * One entry of the feed. The first four fields give the entry's id, actor, project and date. Each
 * remaining field holds one kind of payload: a discussion, a removed discussion id, a participant
 * change, a review change, or added and removed revisions. All fields are public and start null,
 * and the getters return them unchanged, so callers must check each payload for null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class FeedItemDescriptor {
  public String id;
  public String actorId;
  public String projectId;
  public long date;
  public DiscussionInFeed discussion;
  public String removedDiscussionId;
  public NewParticipantInReview newParticipantInReview;
  public ParticipantStateChanged participantStateChanged;
  public RemovedParticipantFromReview removedParticipantFromReview;
  public ReviewCreated reviewCreated;
  /**
   * Holds the whole changed review as a ReviewDescriptor, while the other review fields have their
   * own types.
   */
  public ReviewDescriptor reviewModified;
  public ReviewStateChanged reviewStateChanged;
  /**
   * Public lists that may be null rather than empty, so callers check for null.
   */
  public List<RevisionDescriptor> addedRevisionsList;
  public List<RevisionDescriptor> removedRevisionsList;

  public String getId() {
    return id;
  }

  public String getActorId() {
    return actorId;
  }

  public String getProjectId() {
    return projectId;
  }

  public long getDate() {
    return date;
  }

  public DiscussionInFeed getDiscussion() {
    return discussion;
  }

  public String getRemovedDiscussionId() {
    return removedDiscussionId;
  }

  public NewParticipantInReview getNewParticipantInReview() {
    return newParticipantInReview;
  }

  public ParticipantStateChanged getParticipantStateChanged() {
    return participantStateChanged;
  }

  public RemovedParticipantFromReview getRemovedParticipantFromReview() {
    return removedParticipantFromReview;
  }

  public ReviewCreated getReviewCreated() {
    return reviewCreated;
  }

  public ReviewDescriptor getReviewModified() {
    return reviewModified;
  }

  public ReviewStateChanged getReviewStateChanged() {
    return reviewStateChanged;
  }

  public List<RevisionDescriptor> getAddedRevisionsList() {
    return addedRevisionsList;
  }

  public List<RevisionDescriptor> getRemovedRevisionsList() {
    return removedRevisionsList;
  }
}
