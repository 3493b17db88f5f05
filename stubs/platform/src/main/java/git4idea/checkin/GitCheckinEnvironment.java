// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.checkin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The IDE's GitCheckinEnvironment implements CheckinEnvironment and commits through an instance
 * method, not through a static one like this.
 */
public class GitCheckinEnvironment {
  public interface GitCheckinOptions extends RefreshableOnComponent {
    boolean isAmend();
  }

  /** Commits the changes through git in each of their roots (amending HEAD if asked), then reads the repositories again. */
  public static void commit(Project project, Collection<Change> changes, String message, boolean amend) throws VcsException {
    Map<VirtualFile, List<String>> paths = new LinkedHashMap<>();
    for (Change change : changes) {
      for (ContentRevision revision : new ContentRevision[]{change.getBeforeRevision(), change.getAfterRevision()}) {
        if (revision != null) {
          VirtualFile root = ProjectLevelVcsManager.getInstance(project).getVcsRootFor(revision.getFile());
          paths.computeIfAbsent(root, r -> new ArrayList<>(List.of("--"))).add(revision.getFile().getPath());
        }
      }
    }
    for (Map.Entry<VirtualFile, List<String>> entry : paths.entrySet()) {
      List<String> add = new ArrayList<>(List.of("add", "-A"));
      add.addAll(entry.getValue());
      GitUtil.git(entry.getKey(), add.toArray(new String[0]));
      List<String> commit = new ArrayList<>(List.of("commit", "-m", message));
      if (amend) commit.add("--amend");
      commit.addAll(entry.getValue());
      GitUtil.git(entry.getKey(), commit.toArray(new String[0]));
      GitUtil.getRepositoryManager(project).getRepositoryForRootQuick(entry.getKey()).update();
    }
    ChangeListManager.getInstance(project).notifyChangesRemoved(changes);
  }
}
