// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsRoot;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import git4idea.GitUtil;
import git4idea.GitVcs;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.idea.svn.SvnVcs;
import org.zmlx.hg4idea.HgVcs;

/** Local changes as the VCS programs report them. */
public class ChangeListManager {
  private static final Logger LOG = Logger.getInstance(ChangeListManager.class);
  private final Project myProject;
  private final List<ChangeListAdapter> myListeners = new CopyOnWriteArrayList<>();

  public ChangeListManager(Project project) { myProject = project; }

  public static ChangeListManager getInstance(Project project) { return ServiceManager.getService(project, ChangeListManager.class); }

  public void addChangeListListener(ChangeListAdapter listener) { myListeners.add(listener); }

  /** Tells the listeners that the changes left the list of local changes (they were committed). */
  public void notifyChangesRemoved(Collection<Change> changes) {
    for (ChangeListAdapter listener : myListeners) listener.changesRemoved(changes, null);
  }

  /** From git, hg or svn status of the file. */
  public FileStatus getStatus(VirtualFile file) {
    // This stub runs the VCS program on every call and maps every code other than ? and A to
    // MODIFIED, so a deleted file reads as modified. The platform's manager answers from its
    // cached scan.
    ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(myProject);
    AbstractVcs vcs = manager.getVcsFor(file);
    String[] command = vcs instanceof GitVcs ? new String[]{"git", "status", "--porcelain", "--", file.getPath()} :
                       vcs instanceof HgVcs ? new String[]{"hg", "status", file.getPath()} :
                       vcs instanceof SvnVcs ? new String[]{"svn", "status", file.getPath()} : null;
    if (command == null) return FileStatus.NOT_CHANGED;
    try {
      String out = VcsUtil.execute(new File(manager.getVcsRootFor(file).getPath()), command);
      String code = out.length() < 2 ? "" : out.substring(0, 2).trim();
      return code.isEmpty() ? FileStatus.NOT_CHANGED : code.contains("?") ? FileStatus.UNKNOWN : code.contains("A") ? FileStatus.ADDED : FileStatus.MODIFIED;
    }
    catch (VcsException e) {
      LOG.warn(e);
      return FileStatus.NOT_CHANGED;
    }
  }

  /** The changed files of the Git roots, HEAD against the disk, for the commit dialog. */
  public List<Change> getAllChanges() {
    // Only Git roots are read here, and each call runs git status. The platform returns the
    // changes of every VCS from its cached change lists.
    List<Change> changes = new ArrayList<>();
    for (VcsRoot root : ProjectLevelVcsManager.getInstance(myProject).getAllVcsRoots()) {
      if (!(root.getVcs() instanceof GitVcs)) continue;
      try {
        String[] entries = GitUtil.git(root.getPath(), "status", "--porcelain", "-z", "-uall").split("\0");
        for (int i = 0; i < entries.length; i++) {
          if (entries[i].length() < 4) continue;
          String code = entries[i].substring(0, 2);
          String path = entries[i].substring(3);
          String before = code.contains("R") ? entries[++i] : path;
          changes.add(new Change(code.contains("?") || code.contains("A") ? null : GitUtil.contentRevision(root.getPath(), "HEAD", before),
                                 code.contains("D") ? null : new VcsContentRevision(new LocalFilePath(root.getPath().getPath() + "/" + path, false), null, null)));
        }
      }
      catch (VcsException e) {
        LOG.warn(e);
      }
    }
    return changes;
  }
}
