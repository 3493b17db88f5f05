// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions;

import com.intellij.diff.DiffDialogHints;
import com.intellij.diff.impl.DiffWindow;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Opens the diff of each selected change's revision against the working file's document. */
public class ShowDiffWithLocalAction extends AnAction {
  /**
   * This stub has no update(), so the action stays enabled; the platform's version checks the
   * selected changes first.
   */
  @Override
  public void actionPerformed(AnActionEvent e) {
    Change[] changes = e.getData(VcsDataKeys.SELECTED_CHANGES);
    List<Supplier<DiffWindow.Request>> requests = new ArrayList<>();
    for (Change change : changes == null ? new Change[0] : changes) {
      ContentRevision revision = change.getAfterRevision();
      VirtualFile file = revision == null ? null : revision.getFile().getVirtualFile();
      if (file != null) {
        requests.add(() -> DiffWindow.request(file.getPath(), ShowDiffAction.content(revision), FileDocumentManager.getInstance().getDocument(file)));
      }
    }
    if (!requests.isEmpty()) new DiffWindow(e.getProject(), DiffDialogHints.FRAME, requests, 0);
  }
}
