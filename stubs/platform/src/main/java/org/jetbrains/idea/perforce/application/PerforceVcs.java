// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.application;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.DefaultRepositoryLocation;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.idea.perforce.perforce.PerforceChangeList;

/** Perforce has no served client here: a root's location is its path, and no change list is found. */
public class PerforceVcs extends AbstractVcs {
  public PerforceVcs(Project project) { super(project, "Perforce"); }

  @Override
  public CommittedChangesProvider<PerforceChangeList, ChangeBrowserSettings> getCommittedChangesProvider() {
    return new CommittedChangesProvider<>() {
      @Override
      public RepositoryLocation getLocationFor(FilePath root) { return new DefaultRepositoryLocation(root.getPath()); }

      @Override
      public Pair<PerforceChangeList, FilePath> getOneList(VirtualFile file, VcsRevisionNumber number) { return null; }
    };
  }
}
