// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsRoot;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.data.VcsLogData;
import com.intellij.vcs.log.ui.VcsLogColorManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VcsLogManager {
  private final VcsLogData myDataManager = new VcsLogData();
  private final VcsLogColorManager myColorManager;

  public VcsLogManager(Collection<VirtualFile> roots) { myColorManager = new VcsLogColorManager(roots); }

  /** Log providers come with the VCS programs in a later issue. */
  public static Map<VirtualFile, VcsLogProvider> findLogProviders(Collection<VcsRoot> roots, Project project) { return new HashMap<>(); }

  public VcsLogData getDataManager() { return myDataManager; }

  public VcsLogColorManager getColorManager() { return myColorManager; }
}
