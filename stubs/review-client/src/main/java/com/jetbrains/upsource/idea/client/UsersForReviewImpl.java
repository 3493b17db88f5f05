// Stand-in client library of the review server: the users offered for a review, as the server sends them.
package com.jetbrains.upsource.idea.client;

import java.util.Collection;

public class UsersForReviewImpl extends UsersForReview {
  String me;
  Collection<String> committers;
  Collection<String> others;

  @Override
  public String getMe() { return me; }

  @Override
  public Collection<String> getCommitters() { return committers; }

  @Override
  public Collection<String> getOthers() { return others; }
}
