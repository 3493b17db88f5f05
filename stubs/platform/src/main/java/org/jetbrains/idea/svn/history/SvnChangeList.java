// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.TextRevisionNumber;
import com.intellij.openapi.vcs.changes.VcsContentRevision;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.jetbrains.idea.svn.SvnVcs;
import org.jetbrains.idea.svn.api.Url;

public class SvnChangeList implements CommittedChangeList {
  private final SvnRepositoryLocation myLocation;
  private final LogEntry myEntry;
  private final Url myRepositoryRoot;

  /**
   * The vcs argument is ignored here, whereas the real change list keeps it to load content and
   * details.
   */
  public SvnChangeList(SvnVcs vcs, SvnRepositoryLocation location, LogEntry entry, Url repositoryRoot) {
    myLocation = location;
    myEntry = entry;
    myRepositoryRoot = repositoryRoot;
  }

  public SvnRepositoryLocation getLocation() { return myLocation; }

  @Override
  public long getNumber() { return myEntry.getRevision(); }

  @Override
  public Date getCommitDate() { return myEntry.getDate(); }

  @Override
  public String getCommitterName() { return myEntry.getAuthor(); }

  @Override
  public String getComment() { return myEntry.getMessage(); }

  @Override
  public String getName() { return myEntry.getMessage(); }

  /** The changed files under the location's working copy; their content is read by svn cat. */
  @Override
  public Collection<Change> getChanges() {
    List<Change> changes = new ArrayList<>();
    String root = myRepositoryRoot.toDecodedString();
    String prefix = myLocation.toSvnUrl().toDecodedString().substring(root.length()) + "/";
    long n = getNumber();
    myEntry.getChangedPaths().forEach((path, action) -> {
      if (!path.startsWith(prefix)) return;
      FilePath file = new LocalFilePath(myLocation.getRoot().getPath() + "/" + path.substring(prefix.length()), false);
      changes.add(new Change(action == 'A' ? null : revision(file, root + path, n - 1), action == 'D' ? null : revision(file, root + path, n)));
    });
    return changes;
  }

  private static ContentRevision revision(FilePath file, String url, long n) {
    return new VcsContentRevision(file, new TextRevisionNumber(String.valueOf(n)), null, "svn", "cat", url + "@" + n);
  }
}
