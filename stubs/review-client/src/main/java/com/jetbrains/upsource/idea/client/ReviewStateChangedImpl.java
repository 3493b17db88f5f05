// Stand-in client library of the review server: a feed item's review state change, as the server sends it.
package com.jetbrains.upsource.idea.client;

public class ReviewStateChangedImpl extends ReviewStateChanged {
  ReviewDescriptor review;
  ReviewState newState;

  @Override
  public ReviewDescriptor getReview() { return review; }

  @Override
  public ReviewState getNewState() { return newState; }
}
