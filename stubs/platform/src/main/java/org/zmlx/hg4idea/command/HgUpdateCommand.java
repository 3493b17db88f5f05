// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class HgUpdateCommand {
  public static void updateRepoTo(Project project, VirtualFile repo, String revision, Runnable callInAwtLater) { }
}
