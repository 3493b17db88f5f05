// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Pulling goes to the hg program in a later issue. */
public class HgPullCommand {
  private final Project myProject;
  private final VirtualFile myRepo;
  private String mySource;

  public HgPullCommand(Project project, VirtualFile repo) {
    myProject = project;
    myRepo = repo;
  }

  public void setSource(String source) { mySource = source; }

  public void executeInCurrentThread() { }
}
