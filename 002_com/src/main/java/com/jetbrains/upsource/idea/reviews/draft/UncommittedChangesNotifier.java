/*
 * Holds a project close until the user has dealt with draft discussions kept by
 * UncommittedDiscussionsManager. The close check first prunes empty and invalid discussions, then
 * lists the files that still have some. With none listed the project closes silently; otherwise a
 * three-button dialog lets the user close, discard all drafts and close, or cancel.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.ui.Messages;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedFileDiscussionData;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UncommittedChangesNotifier extends UpsourceProjectService {

  public UncommittedChangesNotifier(Project project) {
    super(project);
  }

  @Override
  public void initialize() {
    ProjectManager.getInstance().addProjectManagerListener(myProject, new ProjectManagerAdapter() {
      // Once true, the short-circuit in canCloseProject skips the dialog on every later close
      // request.
      private boolean myClose;

      @Override
      public boolean canCloseProject(Project project) {
        UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(myProject);
        if (udm != null) {
          udm.removeEmptyAndInvalidDiscussions();
        }
        myClose = myClose || notifyAboutUncommittedReviewsAndCommentsIfNecessary();
        return myClose;
      }
    });
  }

  private boolean notifyAboutUncommittedReviewsAndCommentsIfNecessary() {
    String details = buildDetailedTextForUncommittedChanges();
    if (details.isEmpty()) {
      return true;
    }
    // Button 0 (OK) is the default; result 0 closes, 1 discards all drafts then closes, and any
    // other result, including Cancel, keeps the project open.
    int r = Messages.showDialog(
      myProject,
      UpsourceBundle.message("uncommitted.changes.before.closing.notification"),
      UpsourceBundle.message("title"),
      details,
      new String[]{"OK", UpsourceBundle.message("uncommitted.changes.before.closing.remove.action"), "Cancel"},
      0,
      0,
      Messages.getInformationIcon()
    );
    if (r == 0) {
      return true;
    }
    if (r == 1) {
      removeAllUncommittedChanges();
      return true;
    }
    return false;
  }

  private void removeAllUncommittedChanges() {
    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(myProject);
    if (udm != null) {
      udm.removeAllDiscussions();
    }
  }

  @NotNull
  private String buildDetailedTextForUncommittedChanges() {
    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(myProject);
    if (udm == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    boolean headerAdded = false;
    // Files with a null or empty discussion list are skipped; the header is written once, before
    // the first listed file, and each path gets a ".../" prefix.
    for (String relPath : udm.getRelativePaths()) {
      List<UncommittedFileDiscussionData> discussions = udm.getDiscussions(relPath);
      if (discussions != null && !discussions.isEmpty()) {
        if (!headerAdded) {
          headerAdded = true;
          builder.append("Comments in following files:\n");
        }
        builder.append(".../").append(relPath).append('\n');
      }
    }
    // The trailing blank line is added only when something was listed, so an empty string still
    // means nothing to report.
    if (headerAdded) {
      builder.append('\n');
    }
    return builder.toString();

  }


}
