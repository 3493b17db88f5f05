// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.application;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;

public class PerforceVcs extends AbstractVcs {
  public PerforceVcs(Project project) { super(project, "Perforce"); }
}
