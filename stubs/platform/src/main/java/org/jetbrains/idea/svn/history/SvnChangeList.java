// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.history;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import org.jetbrains.idea.svn.SvnVcs;
import org.jetbrains.idea.svn.api.Url;

public class SvnChangeList implements CommittedChangeList {
  private final SvnRepositoryLocation myLocation;
  private final LogEntry myEntry;

  public SvnChangeList(SvnVcs vcs, SvnRepositoryLocation location, LogEntry entry, Url repositoryRoot) {
    myLocation = location;
    myEntry = entry;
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

  /** Changed paths are read by the svn program in a later issue. */
  @Override
  public Collection<Change> getChanges() { return new ArrayList<>(); }
}
