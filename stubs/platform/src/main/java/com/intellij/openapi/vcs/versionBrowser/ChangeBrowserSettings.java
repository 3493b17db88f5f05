// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.versionBrowser;

/**
 * Holds only the before filter of the platform's many.
 */
public class ChangeBrowserSettings {
  public boolean USE_CHANGE_BEFORE_FILTER;
  public String CHANGE_BEFORE;
}
