// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.perforce;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.idea.perforce.perforce.connections.P4Connection;

/** Runs p4; the program is handed on to in a later issue, so results are empty. */
public class PerforceRunner {
  public static PerforceRunner getInstance(Project project) { return ServiceManager.getService(project, PerforceRunner.class); }

  public ExecResult executeP4Command(String[] command, P4Connection connection) { return new ExecResult(""); }

  /**
   * This stub never throws, unlike the Perforce plug-in, which raises a VcsException when the
   * result holds p4 errors.
   */
  public void checkError(ExecResult result, P4Connection connection) throws VcsException { }

  public Map<String, List<String>> getInfo(P4Connection connection) throws VcsException { return new HashMap<>(); }

  public List<PerforceChangeList> getSubmittedChangeLists(P4Connection connection, String client, P4File file, ChangeBrowserSettings settings,
                                                          int maxCount, boolean showIntegrated) throws VcsException {
    return new ArrayList<>();
  }

  public List<PerforceChangeList> getSubmittedChangeLists(P4Connection connection, String client, String user, int maxCount,
                                                          boolean showIntegrated, List<String> fileSpecs) throws VcsException {
    return new ArrayList<>();
  }
}
