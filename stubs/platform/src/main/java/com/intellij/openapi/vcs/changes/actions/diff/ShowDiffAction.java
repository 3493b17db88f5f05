// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions.diff;

import com.intellij.diff.impl.DiffWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Opens the diff window on the change at {@code index}; the context's entries for a change go into its request. */
public class ShowDiffAction {
  @SuppressWarnings("unchecked")
  public static void showDiffForChange(Project project, List<Change> changes, int index, ShowDiffContext context) {
    List<Supplier<DiffWindow.Request>> requests = changes.stream().map(change -> (Supplier<DiffWindow.Request>)() -> {
      ContentRevision revision = change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision();
      DiffWindow.Request request = DiffWindow.request(revision == null ? "Diff" : revision.getFile().getPath(),
                                                      content(change.getBeforeRevision()), content(change.getAfterRevision()));
      request.putUserData(ChangeDiffRequestProducer.CHANGE_KEY, change);
      context.getChangeContext(change).forEach((key, value) -> request.putUserData((Key<Object>)key, value));
      return request;
    }).collect(Collectors.toList());
    new DiffWindow(project, context.getDialogHints(), requests, index);
  }

  /** The revision's text, empty for none. */
  public static String content(ContentRevision revision) {
    try {
      String content = revision == null ? null : revision.getContent();
      return content == null ? "" : content;
    }
    catch (VcsException e) {
      // In this stub a failing read throws out of the request; the platform's diff shows the error
      // inside the viewer.
      throw new RuntimeException(e);
    }
  }
}
