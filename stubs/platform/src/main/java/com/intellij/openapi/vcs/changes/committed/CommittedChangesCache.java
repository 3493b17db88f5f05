// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.committed;

import com.intellij.util.messages.Topic;

public class CommittedChangesCache {
  public static final Topic<CommittedChangesAdapter> COMMITTED_TOPIC = new Topic<>("committed changes", CommittedChangesAdapter.class);
}
