/*
 * Plain data holder for a project's settings. Its public mutable fields can be written directly,
 * and the getters return them as they are.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class FullProjectDescriptor {
  public String projectId;
  public String defaultBranch;
  public String codeReviewIdPattern;
  public List<ExternalLink> issueTrackerConnections;
  public List<ExternalLink> externalLinks;
  /**
   * These Boolean wrappers start as null until assigned, so unboxing them directly can throw;
   * callers have to handle null.
   */
  public Boolean connectedToGithub;
  public Boolean connectedToGitlab;

  public String getProjectId() {
    return projectId;
  }

  public String getDefaultBranch() {
    return defaultBranch;
  }

  public String getCodeReviewIdPattern() {
    return codeReviewIdPattern;
  }

  public List<ExternalLink> getIssueTrackerConnections() {
    return issueTrackerConnections;
  }

  public List<ExternalLink> getExternalLinks() {
    return externalLinks;
  }

  public Boolean isConnectedToGithub() {
    return connectedToGithub;
  }

  public Boolean isConnectedToGitlab() {
    return connectedToGitlab;
  }
}
