// Stand-in client library of the review server: holds the GitHub and GitLab tokens the plug-in keeps per server URL.
package com.jetbrains.upsource.idea.client;

public class ThirdPartyTokensHolderImpl extends ThirdPartyTokensHolder {
  private volatile String myGitHubToken;
  private volatile String myGitLabToken;

  @Override
  public void setGitHubToken(String token) { myGitHubToken = token; }

  @Override
  public void setGitLabToken(String token) { myGitLabToken = token; }
}
