// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

public class IssueNavigationLink {
  private final String myIssueRegexp;
  private final String myLinkRegexp;

  public IssueNavigationLink(String issueRegexp, String linkRegexp) {
    myIssueRegexp = issueRegexp;
    myLinkRegexp = linkRegexp;
  }

  public String getIssueRegexp() { return myIssueRegexp; }

  public String getLinkRegexp() { return myLinkRegexp; }
}
