// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.vfs;

import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.VirtualFile;

public class ContentRevisionVirtualFile extends VirtualFile {
  private final ContentRevision myContentRevision;

  private ContentRevisionVirtualFile(ContentRevision contentRevision) { myContentRevision = contentRevision; }

  /**
   * Makes a new file on each call, where the platform reuses one per revision; the equals below
   * makes such copies equal.
   */
  public static ContentRevisionVirtualFile create(ContentRevision contentRevision) { return new ContentRevisionVirtualFile(contentRevision); }

  public ContentRevision getContentRevision() { return myContentRevision; }

  @Override
  public String getName() { return myContentRevision.getFile().getIOFile().getName(); }

  @Override
  public String getPath() { return myContentRevision.getFile().getPath(); }

  @Override
  public boolean isDirectory() { return false; }

  /** The same revision of a file is the same file, so it is opened in one editor tab. */
  @Override
  public boolean equals(Object o) {
    return o instanceof ContentRevisionVirtualFile && ((ContentRevisionVirtualFile)o).myContentRevision.equals(myContentRevision);
  }

  @Override
  public int hashCode() { return myContentRevision.hashCode(); }
}
