// Stand-in client library of the review server: a feed item's new review participant, as the server sends it.
package com.jetbrains.upsource.idea.client;

public class NewParticipantInReviewImpl extends NewParticipantInReview {
  ReviewParticipant participant;
  ReviewDescriptor review;

  @Override
  public ReviewParticipant getParticipant() { return participant; }

  @Override
  public ReviewDescriptor getReview() { return review; }
}
