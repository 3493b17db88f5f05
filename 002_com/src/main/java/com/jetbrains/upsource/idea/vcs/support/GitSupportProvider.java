/*
 * Connects Git repositories to the DvcsSupport layer. createVcsSupport accepts only a GitVcs and
 * passes DvcsSupport.createVcsSupport a factory that builds the Git-specific support from a log
 * provider. That support finds repositories through Git's repository manager. It checks out a
 * revision on the dispatch thread through GitBrancher, limited to the one repository at its root.
 * It fetches GitHub pull request heads from GitHub remotes, then runs a general fetch of the same
 * repository.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.dvcs.repo.RepositoryManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.vcs.log.VcsLogProvider;
import com.jetbrains.upsource.idea.reviews.details.DefaultCheckoutRevisionHandler;
import com.jetbrains.upsource.idea.util.Util;

import git4idea.GitUtil;
import git4idea.GitVcs;
import git4idea.branch.GitBrancher;
import git4idea.commands.GitCommand;
import git4idea.commands.GitHandlerUtil;
import git4idea.commands.GitLineHandler;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;
import git4idea.update.GitFetcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitSupportProvider extends VcsSupportProvider {


  @Nullable
  @Override
  public VcsSupport<?> createVcsSupport(@NotNull final Project project, @NotNull final VirtualFile vcsRoot, @NotNull final AbstractVcs vcs) {
    // Any VCS other than GitVcs yields null.
    if (vcs instanceof GitVcs) {
      // The factory captures vcs and vcsRoot; the log provider it receives is supplied by
      // DvcsSupport.createVcsSupport.
      return DvcsSupport.createVcsSupport(project, vcsRoot, logProvider -> new MyVcsSupport((GitVcs)vcs, vcsRoot, logProvider));
    }
    return null;
  }

  private static class MyVcsSupport extends DvcsSupport<GitVcs> {

    public MyVcsSupport(@NotNull final GitVcs vcs, @NotNull final VirtualFile vcsRoot, @NotNull final VcsLogProvider vcsLogProvider) {
      super(vcs, vcsRoot, vcsLogProvider);
    }

    @Nullable
    @Override
    protected RepositoryManager<?> getRepositoryManager() {
      return GitUtil.getRepositoryManager(getProject());
    }

    @Nullable
    @Override
    public Consumer<String> getCheckoutRevisionHandler(@Nullable final DefaultCheckoutRevisionHandler defaultHandler) {
      final RepositoryManager<GitRepository> repositoryManager = GitUtil.getRepositoryManager(getProject());
      // If no repository is known for this root, no checkout handler is offered and the caller
      // gets null.
      final GitRepository repository = repositoryManager.getRepositoryForRootQuick(myVcsRoot);
      if (repository == null) {
        return null;
      }
      return revision -> {
        // The returned handler must be invoked on the dispatch thread; the assertion enforces this
        // before the checkout starts.
        Util.assertDispatchThread();
        GitBrancher brancher = ServiceManager.getService(getProject(), GitBrancher.class);
        List<GitRepository> list = Collections.singletonList(repository);
        // The checkout is limited to this root's repository by the singleton list, and no callback
        // is passed to run afterwards.
        brancher.checkout(revision, false, list, null);
      };
    }

    @Override
    public boolean fetch(@NotNull final Collection<String> pullRequests) {
      // When no repository is found, the lookup logs an error and the method returns true without
      // fetching anything.
      GitRepository repository = GitUtil.getRepositoryForRootOrLogError(getProject(), myVcsRoot);
      if (repository == null)
        return true;

      for (String pr : pullRequests) {
        // For a pull request id of 42 the ref is "pull/42/head".
        String ref = "pull/" + pr + "/head";
        // fetch the pull request head from every GitHub remote
        for (GitRemote gitRemote : repository.getRemotes()) {
          String url = gitRemote.getFirstUrl();
          if (url != null && url.toLowerCase().contains("github.com")) {
            // Builds "git fetch <url> pull/N/head" with progress output and runs it in the calling
            // thread, blocking until it finishes; its result is not checked.
            GitLineHandler gitLineHandler = new GitLineHandler(getProject(), myVcsRoot, GitCommand.FETCH);
            gitLineHandler.setUrls(Collections.singletonList(url));
            gitLineHandler.addParameters(url);
            gitLineHandler.addParameters(ref);
            gitLineHandler.addProgressParameter();
            gitLineHandler.setSilent(false);
            gitLineHandler.setStdoutSuppressed(false);
            GitHandlerUtil.runInCurrentThread(gitLineHandler, null);
          }
        }
        // Refreshes the repository's cached state after each pull request's fetches.
        repository.update();
      }
      // Reuses the progress indicator of the current progress task, or falls back to an empty one
      // when none is running.
      ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
      if (progressIndicator == null) {
        progressIndicator = new EmptyProgressIndicator();
      }
      // The method's result is this general fetch's result, so it also runs when pullRequests is
      // empty.
      return new GitFetcher(getProject(), progressIndicator, true).fetchRootsAndNotify(Collections.singletonList(repository), null, false);
    }
  }
}
