// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.repo;

import com.intellij.dvcs.repo.RepositoryManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.zmlx.hg4idea.HgVcs;

public class HgRepositoryManager extends RepositoryManager<HgRepository> {
  public HgRepositoryManager(Project project) { super(project, HgVcs.class, HgRepository::new); }

  public HgRepository getRepositoryForRoot(VirtualFile root) { return getRepositoryForRootQuick(root); }
}
