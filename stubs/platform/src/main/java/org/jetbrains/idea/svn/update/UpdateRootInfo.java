// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.update;

import org.jetbrains.idea.svn.api.Revision;

public class UpdateRootInfo {
  private Revision myRevision;
  private boolean myUpdateToRevision;

  public void setRevision(Revision revision) { myRevision = revision; }

  public void setUpdateToRevision(boolean updateToRevision) { myUpdateToRevision = updateToRevision; }
}
