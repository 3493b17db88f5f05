// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.RepositoryLocation;
import org.jetbrains.idea.svn.api.Url;

public class SvnRepositoryLocation implements RepositoryLocation {
  private final Url myUrl;
  private final FilePath myRoot;

  public SvnRepositoryLocation(Url url, FilePath root) {
    myUrl = url;
    myRoot = root;
  }

  public FilePath getRoot() { return myRoot; }

  public Url toSvnUrl() { return myUrl; }
}
