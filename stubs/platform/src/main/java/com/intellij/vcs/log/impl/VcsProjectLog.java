// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.impl;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.vcs.log.ui.VcsLogUiImpl;

/** The project's log; it is built in a later issue, so there is none yet. */
public class VcsProjectLog {
  public static VcsProjectLog getInstance(Project project) { return ServiceManager.getService(project, VcsProjectLog.class); }

  public VcsLogManager getLogManager() { return null; }

  public VcsLogUiImpl getMainLogUi() { return null; }
}
