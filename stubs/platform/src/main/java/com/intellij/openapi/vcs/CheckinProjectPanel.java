// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;

public interface CheckinProjectPanel {
  Project getProject();

  String getCommitMessage();

  Collection<Change> getSelectedChanges();

  Collection<VirtualFile> getVirtualFiles();
}
