// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.versionBrowser;

import com.intellij.openapi.vcs.history.VcsRevisionNumber;

public interface VcsRevisionNumberAware {
  VcsRevisionNumber getRevisionNumber();
}
