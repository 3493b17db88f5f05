/*
 * Holds a build's name, url and status as public fields that stay null until set.
 */
package com.jetbrains.upsource.idea.client;

public class BuildInfo {
  public String name;
  public String url;
  public BuildStatus status;

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public BuildStatus getStatus() {
    return status;
  }
}
