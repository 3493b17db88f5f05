// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.committed;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.ContentRevision;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommittedChangesTreeBrowser {
  /** Merges the changes of consecutive revisions (oldest first) into one change per file. */
  public static List<Change> zipChanges(List<Change> changes) {
    Map<String, Change> result = new LinkedHashMap<>();
    for (Change change : changes) {
      ContentRevision before = change.getBeforeRevision();
      Change old = before == null ? null : result.remove(before.getFile().getPath());
      Change zipped = old == null ? change : new Change(old.getBeforeRevision(), change.getAfterRevision());
      if (zipped.getBeforeRevision() != null || zipped.getAfterRevision() != null) result.put(ChangesUtil.getFilePath(zipped).getPath(), zipped);
    }
    return new ArrayList<>(result.values());
  }
}
