// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;

public class HgVcs extends AbstractVcs {
  public HgVcs(Project project) { super(project, "Mercurial"); }
}
