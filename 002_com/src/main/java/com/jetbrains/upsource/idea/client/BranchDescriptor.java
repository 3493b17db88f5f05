/*
 * Holds a branch's review id and pull-request flag; both are public, and the id may be null.
 */
package com.jetbrains.upsource.idea.client;

public class BranchDescriptor {
  public String reviewId;
  public boolean pullRequest;

  public String getReviewId() {
    return reviewId;
  }

  public boolean isPullRequest() {
    return pullRequest;
  }
}
