// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.perforce;

import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import org.jetbrains.idea.perforce.perforce.connections.P4Connection;

public abstract class PerforceChangeList implements CommittedChangeList {
  private final P4Connection myConnection;

  protected PerforceChangeList(P4Connection connection) { myConnection = connection; }

  public P4Connection getConnection() { return myConnection; }
}
