/*
 * Participant progress through a review: unread, read, accepted or rejected.
 */
package com.jetbrains.upsource.idea.client;

public enum ReviewParticipantState {
  UNREAD,
  READ,
  ACCEPTED,
  REJECTED
}
