// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;

public class GitVcs extends AbstractVcs {
  public GitVcs(Project project) { super(project, "Git"); }
}
