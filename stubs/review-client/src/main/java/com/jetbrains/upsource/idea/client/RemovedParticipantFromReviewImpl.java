// Stand-in client library of the review server: a feed item's removed review participant, as the server sends it.
package com.jetbrains.upsource.idea.client;

public class RemovedParticipantFromReviewImpl extends RemovedParticipantFromReview {
  String formerParticipant;
  ReviewDescriptor review;

  @Override
  public String getFormerParticipant() { return formerParticipant; }

  @Override
  public ReviewDescriptor getReview() { return review; }
}
