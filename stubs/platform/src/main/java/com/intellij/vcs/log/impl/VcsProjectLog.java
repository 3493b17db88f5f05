// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.impl;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.ui.VcsLogUiImpl;
import java.util.Arrays;
import java.util.Map;

/** The project's log over its Git and Mercurial roots; none when the project has no such root. */
public class VcsProjectLog {
  private final Project myProject;
  private VcsLogManager myLogManager;
  private VcsLogUiImpl myMainLogUi;

  public VcsProjectLog(Project project) { myProject = project; }

  public static VcsProjectLog getInstance(Project project) { return ServiceManager.getService(project, VcsProjectLog.class); }

  public synchronized VcsLogManager getLogManager() {
    // The manager is built once on the first call and kept, so later root changes go unseen; the
    // platform rebuilds its log when the VCS mappings change.
    if (myLogManager == null) {
      Map<VirtualFile, VcsLogProvider> providers =
        VcsLogManager.findLogProviders(Arrays.asList(ProjectLevelVcsManager.getInstance(myProject).getAllVcsRoots()), myProject);
      if (!providers.isEmpty()) myLogManager = new VcsLogManager(providers);
    }
    return myLogManager;
  }

  public synchronized VcsLogUiImpl getMainLogUi() {
    if (myMainLogUi == null && getLogManager() != null) myMainLogUi = new VcsLogUiImpl(myLogManager.getDataManager());
    return myMainLogUi;
  }
}
