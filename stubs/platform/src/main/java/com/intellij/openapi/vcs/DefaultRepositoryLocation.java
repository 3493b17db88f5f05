// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

public class DefaultRepositoryLocation implements RepositoryLocation {
  private final String myUrl;

  public DefaultRepositoryLocation(String url) { myUrl = url; }

  public String getURL() { return myUrl; }
}
