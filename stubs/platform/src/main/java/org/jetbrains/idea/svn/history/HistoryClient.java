// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import com.intellij.openapi.vcs.VcsException;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;

public class HistoryClient {
  public void doLog(Target target, Revision startRevision, Revision endRevision, boolean stopOnCopy, boolean discoverChangedPaths,
                    boolean includeMergedRevisions, long limit, String[] revisionProperties, LogEntryConsumer handler) throws VcsException { }
}
