// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions.diff;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import java.util.List;

/** The diff viewer is built in a later issue. */
public class ShowDiffAction {
  public static void showDiffForChange(Project project, List<Change> changes, int index, ShowDiffContext context) { }
}
