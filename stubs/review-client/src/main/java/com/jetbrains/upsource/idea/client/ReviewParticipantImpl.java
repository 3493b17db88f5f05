// Stand-in client library of the review server: a review's participant as the server sends it.
package com.jetbrains.upsource.idea.client;

public class ReviewParticipantImpl extends ReviewParticipant {
  String userId;
  ReviewParticipantRole role;
  ReviewParticipantState state;

  @Override
  public ReviewParticipantRole getRole() { return role; }

  @Override
  public String getUserId() { return userId; }

  @Override
  public ReviewParticipantState getState() { return state; }
}
