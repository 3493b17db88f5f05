// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.committed;

import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import java.util.List;

public class CommittedChangesAdapter {
  public void changesLoaded(RepositoryLocation location, List<CommittedChangeList> changes) { }

  public void incomingChangesUpdated(List<CommittedChangeList> receivedChanges) { }
}
