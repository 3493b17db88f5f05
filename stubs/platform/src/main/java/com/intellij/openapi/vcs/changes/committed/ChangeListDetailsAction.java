// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.committed;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;

public class ChangeListDetailsAction {
  private static String getDetails(Project project, CommittedChangeList changeList) {
    String comment = changeList.getComment().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
    return "<b>" + changeList.getNumber() + "</b> " + changeList.getCommitterName() + ", " + changeList.getCommitDate() + "<br>" + comment;
  }
}
