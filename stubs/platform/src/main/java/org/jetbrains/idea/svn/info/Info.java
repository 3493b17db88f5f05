// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.info;

import org.jetbrains.idea.svn.api.Revision;

public class Info {
  private final Revision myRevision;

  public Info(Revision revision) { myRevision = revision; }

  public Revision getRevision() { return myRevision; }
}
