/*
 * Connects Mercurial repositories to the DvcsSupport layer, and maps a Mercurial committed change
 * list back to its repository root. It does this by reflectively reading the HgFile held in a
 * private field of an HgContentRevision. The inner support loads commit details through
 * HgHistoryUtil.history, either for given ids or for the revset "reverse(ancestors(.))" capped by
 * maxCount. callHistoryMethod turns a VcsException into null, which the head-loading methods turn
 * into an empty list. Fetching pulls from the repository's default path. Checkout saves open
 * documents and then updates the working copy to the revision.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.dvcs.repo.RepositoryManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vcs.versionBrowser.VcsRevisionNumberAware;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.vcs.log.TimedVcsCommit;
import com.intellij.vcs.log.VcsFullCommitDetails;
import com.intellij.vcs.log.VcsLogFilterCollection;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.VcsShortCommitDetails;
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl;
import com.jetbrains.upsource.idea.reviews.details.DefaultCheckoutRevisionHandler;
import com.jetbrains.upsource.idea.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zmlx.hg4idea.HgContentRevision;
import org.zmlx.hg4idea.HgFile;
import org.zmlx.hg4idea.HgRevisionNumber;
import org.zmlx.hg4idea.HgVcs;
import org.zmlx.hg4idea.command.HgUpdateCommand;
import org.zmlx.hg4idea.log.HgHistoryUtil;
import org.zmlx.hg4idea.provider.HgCommittedChangeList;
import org.zmlx.hg4idea.repo.HgRepository;
import org.zmlx.hg4idea.repo.HgRepositoryManager;
import org.zmlx.hg4idea.util.HgErrorUtil;
import org.zmlx.hg4idea.util.HgUtil;

public class HgSupportProvider extends VcsSupportProvider {

  private static final Logger LOG = Logger.getInstance(HgSupportProvider.class);

  @Nullable
  @Override
  public VcsSupport<?> createVcsSupport(@NotNull final Project project, @NotNull final VirtualFile vcsRoot, @NotNull final AbstractVcs vcs) {
    if (vcs instanceof HgVcs) {
      return DvcsSupport.createVcsSupport(project, vcsRoot, logProvider -> new MyVcsSupport((HgVcs)vcs, vcsRoot, logProvider));
    }
    return null;
  }

  // Returns root of one of the changes in the list, assuming that the changes are commits and belong to the same mercurial repository.
  @Nullable
  @Override
  public VirtualFile getVcsRoot(@NotNull CommittedChangeList changeList) {
    // Change lists of any other type yield null.
    if (!(changeList instanceof HgCommittedChangeList)) {
      return null;
    }

    Collection<Change> changes = changeList.getChanges();
    // For each change the before revision is tried first, then the after revision, and the first
    // root found wins; an empty list, or one with no Mercurial revisions, yields null.
    for (Change change : changes) {
      VirtualFile vcsRoot = getRootFromRevision(change.getBeforeRevision());
      if (vcsRoot != null) {
        return vcsRoot;
      }
      vcsRoot = getRootFromRevision(change.getAfterRevision());
      if (vcsRoot != null) {
        return vcsRoot;
      }
    }
    return null;
  }

  /**
   * Returns the repository root of the HgFile stored in the revision's private myHgFile field, or
   * null for a non-Mercurial revision or a null field.
   */
  @Nullable
  private VirtualFile getRootFromRevision(@Nullable ContentRevision revision) {
    if (!(revision instanceof HgContentRevision)) {
      return null;
    }

    try {
      // getDeclaredField searches only the runtime class itself, so a subclass that does not
      // declare myHgFile ends in NoSuchFieldException.
      Field myHgFile = revision.getClass().getDeclaredField("myHgFile");
      myHgFile.setAccessible(true);
      HgFile hgFile = (HgFile)myHgFile.get(revision);
      return hgFile == null ? null : hgFile.getRepo();
    }
    catch (NoSuchFieldException | IllegalAccessException e) {
      // A missing or inaccessible field is logged as an error, and the method then returns null.
      LOG.error(e);
    }
    return null;
  }

  private static class MyVcsSupport extends DvcsSupport<HgVcs> {

    MyVcsSupport(@NotNull HgVcs vcs, @NotNull VirtualFile vcsRoot, @NotNull VcsLogProvider logProvider) {
      super(vcs, vcsRoot, logProvider);
    }

    @NotNull
    @Override
    protected List<TimedVcsCommit> doGetCommitsMatchingFilter(@NotNull final VcsLogFilterCollection logFilterCollection, final int maxCount) throws VcsException {
      // Reverses the order of the commits the log provider returns before handing them on.
      return ContainerUtil.reverse(myVcsLogProvider.getCommitsMatchingFilter(myVcsRoot, logFilterCollection, maxCount));
    }

    @Nullable
    @Override
    protected List<? extends VcsShortCommitDetails> readShortDetails(@NotNull List<String> commitIds) {
      // Full details are also short details, so short details are served by loading the full ones.
      return readFullDetails(commitIds);
    }

    @Nullable
    @Override
    protected List<? extends VcsFullCommitDetails> readFullDetails(@NotNull List<String> commitIds) {
      // The given ids select the commits; the limit is -1 here, whereas loadHgCommitsFromHead
      // passes maxCount.
      return callHistoryMethod(getProject(), myVcsRoot, -1, commitIds);
    }

    @Nullable
    @Override
    protected RepositoryManager<?> getRepositoryManager() {
      return HgUtil.getRepositoryManager(getProject());
    }

    // works synchronously
    @NotNull
    @Override
    public List<VcsRevisionFullInfo> loadRevisionFullInfosFromHead(@Nullable final File file, final int maxCount) {
      // Must run off the dispatch thread because the hg history command runs in the calling
      // thread; a failed command gives an empty list.
      Util.assertNotDispatchThread();
      List<? extends VcsFullCommitDetails> commits = loadHgCommitsFromHead(maxCount);
      return commits != null ? toFullRevisionInfos(commits) : Collections.emptyList();
    }

    // works synchronously
    @NotNull
    @Override
    public List<String> loadRevisionIdsFromHead(@Nullable final File file, final int maxCount) {
      Util.assertNotDispatchThread();
      // For a single revision the current revision is used directly; if it is null, the history
      // query below runs instead.
      if (maxCount == 1) {
        String currentRevision = getCurrentRevision();
        if (currentRevision != null) {
          return Collections.singletonList(currentRevision);
        }
      }
      List<? extends VcsFullCommitDetails> commits = loadHgCommitsFromHead(maxCount);
      List<VcsRevisionFullInfo> revisions = commits != null ? toFullRevisionInfos(commits) : null;
      // Keeps only the commit ids; a failed history command gives an empty list.
      return revisions != null ? ContainerUtil.map(revisions, VcsRevisionShortInfo::getCommitId) : Collections.emptyList();
    }

    @Override
    public boolean fetch(@NotNull Collection<String> pullRequests) {
      // Without a default path or a registered repository for the root, nothing is pulled, and the
      // method still returns true.
      String path = HgUtil.getRepositoryDefaultPath(getProject(), myVcsRoot);

      HgRepositoryManager repositoryManager = HgUtil.getRepositoryManager(getProject());
      HgRepository preRepository = repositoryManager.getRepositoryForRoot(myVcsRoot);
      if (path != null && preRepository != null) {
        // Pulls from the default path, then refreshes the repository's cached state, then marks
        // the root dirty and handles errors.
        IdeaApiConnectorImpl.getInstance().executeHgPull(getProject(), myVcsRoot, path);
        preRepository.update();
        HgErrorUtil.markDirtyAndHandleErrors(getProject(), myVcsRoot);
      }
      return true;
    }

    @Nullable
    @Override
    protected VcsRevisionFullInfo doConvertToVcsRevisionFullInfo(@NotNull final CommittedChangeList changeList) {

      // Null is returned unless the list is a Mercurial change list with a Mercurial revision
      // number and a commit date.
      if (!(changeList instanceof HgCommittedChangeList)) {
        return null;
      }

      VcsRevisionNumber revisionNumber = ((VcsRevisionNumberAware)changeList).getRevisionNumber();
      if (!(revisionNumber instanceof HgRevisionNumber)) {
        return null;
      }

      // The changeset string becomes the revision id.
      String id = ((HgRevisionNumber)revisionNumber).getChangeset();

      Date timestamp = changeList.getCommitDate();
      return timestamp != null ?
             createVcsRevisionFullInfo(id, timestamp, changeList.getCommitterName(), changeList.getComment(), changeList) :
             null;
    }

    @Nullable
    private List<? extends VcsFullCommitDetails> loadHgCommitsFromHead(final int maxCount) {
      // The revset selects the working directory parent and all its ancestors, newest first;
      // maxCount caps how many are loaded.
      return callHistoryMethod(getProject(), myVcsRoot, maxCount, Collections.singletonList("reverse(ancestors(.))"));
    }

    @Nullable
    @Override
    public Consumer<String> getCheckoutRevisionHandler(@Nullable final DefaultCheckoutRevisionHandler defaultHandler) {
      return (revision) -> {
        // Saves all open documents before the update, so unsaved editor text is written to disk
        // before hg changes the files.
        Util.assertDispatchThread();
        FileDocumentManager.getInstance().saveAllDocuments();
        HgUpdateCommand.updateRepoTo(getProject(), myVcsRoot, revision, null);
      };
    }

    /**
     * Loads full commit details through {@link HgHistoryUtil#history}; returns null if the history command fails.
     *
     * @param hashes revisions to retrieve, passed on through {@link HgHistoryUtil#prepareHashes(List)}.
     */
    @Nullable
    private List<? extends VcsFullCommitDetails> callHistoryMethod(@NotNull final Project project, @NotNull final VirtualFile vcsRoot,
                                                                   final int limit, @NotNull final List<String> hashes) {
      try {
        return HgHistoryUtil.history(project, vcsRoot, limit, HgHistoryUtil.prepareHashes(hashes), true);
      }
      catch (VcsException e) {
        // The exception is dropped without logging; the head-loading methods in this class map
        // null to an empty list.
        return null;
      }
    }
  }
}
