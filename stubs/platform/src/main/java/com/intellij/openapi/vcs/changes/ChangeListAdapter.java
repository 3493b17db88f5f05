// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import java.util.Collection;

public class ChangeListAdapter {
  public void changesRemoved(Collection<Change> changes, ChangeList fromList) { }
}
