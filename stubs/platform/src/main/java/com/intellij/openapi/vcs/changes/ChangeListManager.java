// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Local changes; file statuses come from the VCS program, which is handed on to later. */
public class ChangeListManager {
  private final List<ChangeListAdapter> myListeners = new CopyOnWriteArrayList<>();

  public static ChangeListManager getInstance(Project project) { return ServiceManager.getService(project, ChangeListManager.class); }

  public void addChangeListListener(ChangeListAdapter listener) { myListeners.add(listener); }

  public FileStatus getStatus(VirtualFile file) { return FileStatus.NOT_CHANGED; }
}
