// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.util;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import java.io.File;
import java.util.stream.Stream;
import org.zmlx.hg4idea.repo.HgRepositoryManager;

public class HgUtil {
  public static HgRepositoryManager getRepositoryManager(Project project) { return ServiceManager.getService(project, HgRepositoryManager.class); }

  public static String getRepositoryDefaultPath(Project project, VirtualFile root) {
    try {
      return hg(root, "paths", "default").trim();
    }
    catch (VcsException e) { // no default path
      return null;
    }
  }

  /** Runs the hg program in the root and returns its output. */
  public static String hg(VirtualFile root, String... parameters) throws VcsException {
    return VcsUtil.execute(new File(root.getPath()), Stream.concat(Stream.of("hg"), Stream.of(parameters)).toArray(String[]::new));
  }
}
