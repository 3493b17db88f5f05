// Stand-in client library of the review server: a feed item's participant state change (accepted, concern raised...), as the server sends it.
package com.jetbrains.upsource.idea.client;

public class ParticipantStateChangedImpl extends ParticipantStateChanged {
  String participantId;
  ReviewDescriptor review;
  ReviewParticipantState newState;

  @Override
  public String getParticipantId() { return participantId; }

  @Override
  public ReviewDescriptor getReview() { return review; }

  @Override
  public ReviewParticipantState getNewState() { return newState; }
}
