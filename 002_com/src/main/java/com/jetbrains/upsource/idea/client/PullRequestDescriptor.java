/*
 * Plain data holder for a pull request's head name and three boolean flags, exposed both as public
 * fields and through getters.
 */
package com.jetbrains.upsource.idea.client;

public class PullRequestDescriptor {
  public String headName;
  public boolean upsourceHead;
  public boolean merged;
  public boolean mergeable;

  public String getHeadName() {
    return headName;
  }

  public boolean isUpsourceHead() {
    return upsourceHead;
  }

  public boolean isMerged() {
    return merged;
  }

  public boolean isMergeable() {
    return mergeable;
  }
}
