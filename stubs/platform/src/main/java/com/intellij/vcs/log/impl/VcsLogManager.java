// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsRoot;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.data.VcsLogData;
import com.intellij.vcs.log.ui.VcsLogColorManager;
import git4idea.GitVcs;
import git4idea.log.GitLogReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.zmlx.hg4idea.HgVcs;
import org.zmlx.hg4idea.log.HgLogReader;

public class VcsLogManager {
  private final VcsLogData myDataManager;
  private final VcsLogColorManager myColorManager;

  public VcsLogManager(Map<VirtualFile, VcsLogProvider> providers) {
    myDataManager = new VcsLogData(providers);
    myColorManager = new VcsLogColorManager(providers.keySet());
  }

  /** Git roots are read by git, Mercurial roots by hg. */
  public static Map<VirtualFile, VcsLogProvider> findLogProviders(Collection<VcsRoot> roots, Project project) {
    // Git and Mercurial are hard-wired here; the platform asks every registered log provider whose
    // VCS matches the root.
    Map<VirtualFile, VcsLogProvider> providers = new HashMap<>();
    for (VcsRoot root : roots) {
      if (root.getVcs() instanceof GitVcs) providers.put(root.getPath(), new GitLogReader(project));
      if (root.getVcs() instanceof HgVcs) providers.put(root.getPath(), new HgLogReader(project));
    }
    return providers;
  }

  public VcsLogData getDataManager() { return myDataManager; }

  public VcsLogColorManager getColorManager() { return myColorManager; }
}
