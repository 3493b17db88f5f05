// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.dvcs.repo;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitUtil;
import org.zmlx.hg4idea.util.HgUtil;

/** The Git and Mercurial repositories of the project together. */
public class VcsRepositoryManager extends RepositoryManager<Repository> {
  public VcsRepositoryManager(Project project) {
    myRepositories.putAll(GitUtil.getRepositoryManager(project).myRepositories);
    myRepositories.putAll(HgUtil.getRepositoryManager(project).myRepositories);
  }

  public static VcsRepositoryManager getInstance(Project project) { return ServiceManager.getService(project, VcsRepositoryManager.class); }

  public Repository getRepositoryForFileQuick(VirtualFile file) { return getRepositoryForFile(file); }
}
