// Stand-in client library of the review server: a feed item's review creation, as the server sends it.
package com.jetbrains.upsource.idea.client;

public class ReviewCreatedImpl extends ReviewCreated {
  ReviewDescriptor review;

  @Override
  public ReviewDescriptor getReview() { return review; }
}
