// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.idea.svn.api.Url;

public class SvnUtil {
  public static Url getRepositoryRoot(SvnVcs vcs, Url url) { return null; }

  public static Url getBranchForUrl(SvnVcs vcs, VirtualFile root, Url url) { return null; }
}
