// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile;

/** Opens the revision of each selected change read-only in an editor tab, as the file at that revision. */
public class OpenRepositoryVersionAction extends AnAction {
  /**
   * This stub has no update(), so the action stays enabled; the platform's version enables it only
   * for a selection that has an after revision.
   */
  @Override
  public void actionPerformed(AnActionEvent e) {
    Change[] changes = e.getData(VcsDataKeys.SELECTED_CHANGES);
    for (Change change : changes == null ? new Change[0] : changes) {
      if (change.getAfterRevision() != null) {
        new OpenFileDescriptor(e.getProject(), ContentRevisionVirtualFile.create(change.getAfterRevision()), 0).navigate(true);
      }
    }
  }
}
