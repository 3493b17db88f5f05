// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn;

import java.io.File;
import org.jetbrains.idea.svn.api.Url;

public class SvnFileUrlMapping {
  /**
   * This stub always gives null, unlike the Subversion plug-in, which returns the file's
   * repository URL.
   */
  public Url getUrlForFile(File file) { return null; }
}
