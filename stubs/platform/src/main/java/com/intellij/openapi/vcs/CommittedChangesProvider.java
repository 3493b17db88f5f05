// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;

public interface CommittedChangesProvider<T extends CommittedChangeList, U extends ChangeBrowserSettings> {
  RepositoryLocation getLocationFor(FilePath root);

  Pair<T, FilePath> getOneList(VirtualFile file, VcsRevisionNumber number) throws VcsException;
}
