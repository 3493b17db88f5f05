// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.TextRevisionNumber;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

public class AbstractVcs {
  private final Project myProject;
  private final String myName;

  public AbstractVcs(Project project, String name) {
    myProject = project;
    myName = name;
  }

  public Project getProject() { return myProject; }

  public String getDisplayName() { return myName; }

  /**
   * This stub wraps any string in a TextRevisionNumber. The host's own AbstractVcs returns null
   * here unless a VCS overrides it.
   */
  public VcsRevisionNumber parseRevisionNumber(String revision) throws VcsException { return new TextRevisionNumber(revision); }

  public CommittedChangesProvider<?, ?> getCommittedChangesProvider() { return null; }
}
