/*
 * Adapts a single DVCS root to the VcsSupport contract. Commit queries go to an IDE
 * VcsLogProvider, and current branch and revision lookups go to a RepositoryManager that
 * subclasses supply. Reading methods assert they are off the dispatch thread, select commits by a
 * HEAD or date/message filter, then read short or full details and convert them to
 * VcsRevisionShortInfo or VcsRevisionFullInfo. UI methods open the Version Control tool window's
 * Log tab and jump to a commit, or build a commit details panel whose branch listener lasts until
 * a returned Disposable is disposed. Root refresh subscriptions are recorded in project user data,
 * so a root path already recorded is not subscribed again.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.dvcs.repo.Repository;
import com.intellij.dvcs.repo.RepositoryManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsBalloonProblemNotifier;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.vcs.log.CommitId;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.TimedVcsCommit;
import com.intellij.vcs.log.VcsFullCommitDetails;
import com.intellij.vcs.log.VcsLog;
import com.intellij.vcs.log.VcsLogFilterCollection;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.VcsShortCommitDetails;
import com.intellij.vcs.log.data.ContainingBranchesGetter;
import com.intellij.vcs.log.data.VcsLogData;
import com.intellij.vcs.log.data.VcsLogSorter;
import com.intellij.vcs.log.impl.HashImpl;
import com.intellij.vcs.log.impl.VcsLogManager;
import com.intellij.vcs.log.ui.VcsLogUiImpl;
import com.intellij.vcs.log.ui.frame.CommitPresentationUtil;
import com.intellij.vcs.log.visible.filters.VcsLogFilterObject;
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides the VCS information for the single VCS repository.
 */
public abstract class DvcsSupport<T extends AbstractVcs> extends VcsSupport<T> {
  private static final Logger LOG = Logger.getInstance(DvcsSupport.class);
  /**
   * Project user data holding the paths of roots already subscribed to refresh events; every
   * DvcsSupport instance of the same project reads and fills the same set.
   */
  private static final Key<Set<String>> LOG_PROVIDER_SUBSCRIPTION_ROOTS_KEY =
      Key.create("UPSOURCE_LOG_PROVIDER_SUBSCRIPTION_ROOTS");

  @NotNull
  final VcsLogProvider myVcsLogProvider;
  /**
   * Serializes the read-create-add sequence in subscribeToVcsChangesIfNecessary for calls made
   * through this instance.
   */
  private final Object mySubscriptionLock = new Object();

  DvcsSupport(@NotNull T vcs, @NotNull VirtualFile vcsRoot, @NotNull VcsLogProvider vcsLogProvider) {
    super(vcs, vcsRoot);
    myVcsLogProvider = vcsLogProvider;
  }

  @Override
  public boolean supportsPartialCheckout() {
    return false;
  }

  @Override
  public Consumer<String> getNavigateToCommitHandler() {
    // The handler activates a tool window, so it must be invoked on the dispatch thread.
    return revision -> {
      Util.assertDispatchThread();
      openVcsLogAndNavigateToCommit(getProject(), revision);
    };
  }

  @NotNull
  @Override
  public Collection<String> getContainingBranches(@NotNull String commitHash) throws VcsException {
    // The provider may run a VCS command here, so the call is kept off the dispatch thread;
    // HashImpl.build turns the hex string into a Hash.
    Util.assertNotDispatchThread();
    Collection<String> branches = myVcsLogProvider.getContainingBranches(myVcsRoot, HashImpl.build(commitHash));
    return branches;
  }

  @Override
  public void subscribeToVcsChangesIfNecessary(@NotNull Runnable notify) {
    synchronized (mySubscriptionLock) {
      Set<String> roots = getProject().getUserData(LOG_PROVIDER_SUBSCRIPTION_ROOTS_KEY);
      // The set is created lazily on the first subscription in the project and stored before use,
      // so later calls find it.
      if (roots == null) {
        roots = new HashSet<>();
        getProject().putUserData(LOG_PROVIDER_SUBSCRIPTION_ROOTS_KEY, roots);
      }
      // Set.add returns false for a path already present, which skips a second subscription for
      // the same root; notify then runs once per refresh event of this root, regardless of the
      // root passed in.
      if (roots.add(myVcsRoot.getPath())) {
        //noinspection CodeBlock2Expr
        myVcsLogProvider.subscribeToRootRefreshEvents(Collections.singletonList(myVcsRoot), root -> {
          notify.run();
        });
      }
    }
  }

  @Nullable
  protected abstract RepositoryManager<?> getRepositoryManager();

  @NotNull
  @Override
  public List<VcsRevisionFullInfo> loadRevisionFullInfosFromHead(@Nullable File ignored, int maxItemsCount)
      throws VcsException {
    Util.assertNotDispatchThread();
    // Shortcut that avoids a log query; if there is no repository or no current revision, it falls
    // through to the filtered log query below.
    if (maxItemsCount == 1) { // a single commit from HEAD is the current revision
      String currentRevision = getCurrentRevision();
      if (currentRevision != null) {
        List<? extends VcsFullCommitDetails> details = readFullDetails(Collections.singletonList(currentRevision));
        // A null details list from the provider is reported as no revisions rather than as an
        // error.
        return details == null ? Collections.emptyList() : toFullRevisionInfos(details);
      }
    }
    VcsLogFilterCollection filterCollection = createHEADLogFilterCollection();
    // Calls the raw hook directly, so unlike getCommitsMatchingFilter the commits are neither
    // truncated nor re-sorted and keep the provider's order.
    List<TimedVcsCommit> commits = doGetCommitsMatchingFilter(filterCollection, maxItemsCount);
    if (commits.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> hashes = ContainerUtil.map(commits, commit -> commit.getId().asString());
    List<? extends VcsFullCommitDetails> details = readFullDetails(hashes);
    return details == null ? Collections.emptyList() : toFullRevisionInfos(details);
  }

  @Nullable
  protected List<? extends VcsFullCommitDetails> readFullDetails(@NotNull List<String> hashes) throws VcsException {
    return myVcsLogProvider.readFullDetails(myVcsRoot, hashes);
  }

  @NotNull
  private static VcsLogFilterCollection createHEADLogFilterCollection() {
    // "HEAD" is passed as a branch name, so the query walks the history reachable from the current
    // checkout.
    return VcsLogFilterObject.collection(VcsLogFilterObject.fromBranch("HEAD"));
  }

  @NotNull
  private List<TimedVcsCommit> getCommitsMatchingFilter(@NotNull VcsLogFilterCollection logFilterCollection,
                                                        int maxItemsCount) throws VcsException {
    List<TimedVcsCommit> commits = doGetCommitsMatchingFilter(logFilterCollection, maxItemsCount);
    if (commits.isEmpty()) {
      return Collections.emptyList();
    }
    // The provider can return more than requested; the list is cut to the first maxItemsCount
    // entries before sorting.
    if (commits.size() > maxItemsCount) {
      commits = commits.subList(0, maxItemsCount);
    }
    // Walking from the end, allHashes holds exactly the commits at indices 0..i, so a parent found
    // there sits at or before its child. Example: [C, B, A] with C→B→A passes, while [A, C, B]
    // with B→A fails at B. On failure the error is logged and the sorted list is still returned.
    commits = VcsLogSorter.sortByDateTopoOrder(commits);
    // every parent must come after its child in the sorted list
    Set<Hash> allHashes = new HashSet<>(ContainerUtil.map(commits, (it) -> it.getId()));
    for (int i = commits.size() - 1; i >= 0; i--) {
      TimedVcsCommit commit = commits.get(i);
      for (Hash parent : commit.getParents()) {
        if (allHashes.contains(parent)) {
          LOG.error("Incorrect commit sequence generated by " + myVcsLogProvider.getClass());
          return commits;
        }
      }
      allHashes.remove(commit.getId());
    }
    return commits;
  }

  @NotNull
  protected List<TimedVcsCommit> doGetCommitsMatchingFilter(@NotNull VcsLogFilterCollection logFilterCollection, int maxItemsCount)
      throws VcsException {
    return myVcsLogProvider.getCommitsMatchingFilter(myVcsRoot, logFilterCollection, maxItemsCount);
  }

  @Nullable
  @Override
  public VcsRevisionShortInfo loadRevisionShortInfo(@NotNull String revision) throws VcsException {
    Util.assertNotDispatchThread();
    // Reads short details first; when they are null or empty, it falls back to the full-info
    // lookup for the same revision.
    List<? extends VcsShortCommitDetails> details = readShortDetails(Collections.singletonList(revision));
    if (details != null && details.size() > 0) {
      return toVcsRevisionShortInfo(details.get(0));
    }
    else {
      return loadRevisionFullInfo(revision);
    }
  }

  @Nullable
  protected List<? extends VcsShortCommitDetails> readShortDetails(@NotNull List<String> hashes) throws VcsException {
    return myVcsLogProvider.readShortDetails(myVcsRoot, hashes);
  }

  @NotNull
  private static VcsRevisionShortInfo toVcsRevisionShortInfo(@NotNull VcsShortCommitDetails commit) {
    // Author time is in milliseconds and becomes the Date; only the author's name is kept.
    return new VcsRevisionShortInfo(commit.getId().asString(), new Date(commit.getAuthorTime()), commit.getAuthor().getName());
  }

  @NotNull
  @Override
  public Map<String, VcsRevisionFullInfo> loadRevisionFullInfosMap(@NotNull List<String> hashes)
      throws VcsException {
    Util.assertNotDispatchThread();
    List<? extends VcsFullCommitDetails> details = readFullDetails(hashes);
    // Requested hashes are kept as map keys, so callers look results up by the strings they passed
    // in.
    if (details != null && details.size() > 0) {
      return toChangeListsMap(hashes, details);
    }
    else {
      return Collections.emptyMap();
    }
  }

  @Nullable
  @Override
  public VcsBranchInfo getCurrentBranchInfo() {
    Repository repository = getRepository();
    // Null when there is no repository manager, no repository for this root, or no current branch
    // name.
    String currentBranch = repository == null ? null : repository.getCurrentBranchName();
    return currentBranch == null ? null : new VcsBranchInfo(currentBranch, null);
  }

  @NotNull
  private static Map<String, VcsRevisionFullInfo> toChangeListsMap(@NotNull List<String> shortenedHashes,
                                                                   @NotNull List<? extends VcsFullCommitDetails> commits) {
    Map<String, VcsRevisionFullInfo> result = new HashMap<>();
    for (VcsFullCommitDetails commit : commits) {
      String fullHash = Objects.requireNonNull(commit.getId().asString());
      String key = ContainerUtil.find(shortenedHashes, it -> fullHash.startsWith(it));
      if (key != null) {
        result.put(key, toChangeList(commit));
      }
    }
    return result;
  }

  @NotNull
  @Override
  public List<String> loadRevisionIdsFromHead(@Nullable File ignored, int maxRequestedCommits) throws VcsException {
    Util.assertNotDispatchThread();
    // Returns only the current revision without reading any commit details; falls through to the
    // log query when it is unknown.
    if (maxRequestedCommits == 1) { // a single commit from HEAD is the current revision
      String currentRevision = getCurrentRevision();
      if (currentRevision != null) {
        return Collections.singletonList(currentRevision);
      }
    }
    VcsLogFilterCollection logFilterCollection = createHEADLogFilterCollection();
    // Uses the truncating and topologically sorted variant, so ids come back with children before
    // parents.
    List<TimedVcsCommit> commits = getCommitsMatchingFilter(logFilterCollection, maxRequestedCommits);
    if (commits.isEmpty()) {
      return Collections.emptyList();
    }
    return ContainerUtil.map(commits, commit -> commit.getId().asString());
  }

  @Override
  public boolean isDvcs() {
    return true;
  }

  @NotNull
  public List<String> loadFilteredCommits(long afterTime, long beforeTime, @NotNull String commitMessageSubstring)
      throws VcsException {
    Util.assertNotDispatchThread();
    // Combines a date range with a commit message pattern filter; both must match.
    VcsLogFilterCollection logFilterCollection = VcsLogFilterObject.collection(
        VcsLogFilterObject.fromDates(afterTime, beforeTime),
        VcsLogFilterObject.fromPattern(commitMessageSubstring, false, false));
    // At most 300 commits are considered, however many match.
    List<TimedVcsCommit> commits = getCommitsMatchingFilter(logFilterCollection, 300);
    return ContainerUtil.map(commits, (it) -> it.getId().asString());
  }

  @Nullable
  String getCurrentRevision() {
    Repository repository = getRepository();
    return repository == null ? null : repository.getCurrentRevision();
  }

  @Nullable
  private Repository getRepository() {
    RepositoryManager<?> manager = getRepositoryManager();
    return manager == null ? null : manager.getRepositoryForFile(myVcsRoot);
  }

  /**
   * Subclasses fetch the given refs and report success as the boolean.
   */
  public abstract boolean fetch(@NotNull final Collection<String> refs);

  @NotNull
  public static List<VcsRevisionFullInfo> toFullRevisionInfos(@NotNull Collection<? extends VcsFullCommitDetails> commits) {
    // Converts commits one by one in iteration order.
    return ContainerUtil.map(commits, DvcsSupport::toChangeList);
  }

  @NotNull
  private static VcsRevisionFullInfo toChangeList(@NotNull VcsFullCommitDetails commit) {
    // Changes are passed as a method reference, so they are loaded only when the supplier is
    // called; the author's toString form is kept next to the plain name.
    return new VcsRevisionFullInfo(commit.getRoot(),
                                   commit.getId().asString(),
                                   new Date((commit.getAuthorTime())),
                                   new Date(commit.getCommitTime()),
                                   commit.getAuthor().getName(),
                                   commit.getAuthor().toString(),
                                   commit.getCommitter().getName(),
                                   commit.getSubject(),
                                   commit.getFullMessage(),
                                   commit::getChanges);
  }

  private static void openVcsLogAndNavigateToCommit(@NotNull Project project, @NotNull String hash) {
    // The tool window is looked up by its id; without it, a balloon error is shown over the
    // changes view.
    ToolWindow vcsToolWindow = ToolWindowManager.getInstance(project).getToolWindow("Version Control");
    if (vcsToolWindow == null) {
      showGitLogError(project);
      return;
    }
    // The callback runs once the window is activated; it selects the "Log" tab when present, then
    // needs the log UI to navigate.
    vcsToolWindow.activate(() -> {
      ContentManager manager = vcsToolWindow.getContentManager();
      Content logContent = manager.findContent("Log");
      if (logContent != null) {
        manager.setSelectedContent(logContent);
      }
      else {
        LOG.debug("Cannot find log content");
      }

      VcsLogUiImpl logUi = IdeaApiConnectorImpl.getInstance().getVcsLogUi(project);
      if (logUi == null) {
        showGitLogError(project);
        return;
      }

      VcsLog log = logUi.getVcsLog();
      navigateToCommitInVcsLog(project, log, hash);
    });
  }

  private static void showGitLogError(@NotNull Project project) {
    VcsBalloonProblemNotifier.showOverChangesView(project, UpsourceBundle.message("git-log-not-ready.message"), MessageType.ERROR);
  }

  private static void navigateToCommitInVcsLog(@NotNull Project project, @NotNull VcsLog log, @NotNull String hash) {
    // jumpToReference works asynchronously; an already finished future means the jump is done and
    // no progress is needed.
    Future<Boolean> future = log.jumpToReference(hash);
    if (future.isDone()) return;
    String progressTitle = UpsourceBundle.message("searching.for.revision.in.log.progress", UpsourceRevisionsUtil.INSTANCE.shortenCommitId(hash));
    // The background task only waits on the future so the search shows progress; cancellation and
    // interruption are ignored, while an ExecutionException becomes an error notification.
    Util.runUnderProgress(project, ProgressMode.BACKGROUND, progressTitle, new SimpleTask() {
      @Override
      public void run() {
        try {
          future.get();
        } catch (CancellationException | InterruptedException ignore) {
        }
        catch (ExecutionException e) {
          Util.reportErrorNotification(project, "VCS Error", e, LOG);
        }
      }
    });
  }

  @Nullable
  @Override
  public Function<Project, Pair<JComponent, Disposable>> getRevisionDetailsUIComposer(@NotNull String revisionHash)
      throws VcsException {
    // Details are read eagerly on the calling thread; the returned function only builds UI later
    // for a given project, using the first commit read.
    List<? extends VcsFullCommitDetails> details = readFullDetails(Collections.singletonList(revisionHash));
    if (details == null || details.isEmpty()) return null;

    VcsFullCommitDetails commit = details.iterator().next();
    return project -> {
      VcsLogManager manager = IdeaApiConnectorImpl.getInstance().getVcsLogManager(project);
      if (manager == null) {
        showGitLogError(project);
        return null;
      }
      final VcsLogData logData = manager.getDataManager();
      final CommitPanelWrapper panel;
      try {
        // Any failure while building the panel is logged at debug level and yields null instead of
        // propagating.
        panel = new CommitPanelWrapper(logData, manager.getColorManager());
      }
      catch (Throwable e) {
        LOG.debug(e);
        return null;
      }
      // Refreshes the panel's branch list whenever the containing-branches computation finishes a
      // task.
      final Runnable taskCompletedListeners = new Runnable() {
        @Override
        public void run() {
          panel.updateBranches();
        }
      };
      final ContainingBranchesGetter containingBranchesGetter = logData.getContainingBranchesGetter();
      // The Disposable does nothing itself; it only anchors the listener removal registered below,
      // so the caller must dispose it to unregister the listener.
      Disposable disposable = new Disposable() {
        @Override
        public void dispose() {
        }
      };
      containingBranchesGetter.addTaskCompletedListener(taskCompletedListeners);
      Disposer.register(disposable, () -> containingBranchesGetter.removeTaskCompletedListener(taskCompletedListeners));
      panel.setCommit(new CommitId(commit.getId(), commit.getRoot()),
                      CommitPresentationUtil.buildPresentation(project, commit, new HashSet<>()));
      return Pair.createNonNull(panel.getPanel(), disposable);
    };
  }

  @Nullable
  public static VcsSupport<?> createVcsSupport(@NotNull Project project,
                                               @NotNull VirtualFile vcsRoot,
                                               @NotNull DvcsSupportProvider vcsSupportProvider) {
    Map<VirtualFile, VcsLogProvider> providers;
    Application app = ApplicationManager.getApplication();
    // In unit test mode, mock providers replace the real lookup when they are set.
    if (app.isUnitTestMode() && MockVcsSupport.ourMockLogProviders != null) {
      providers = MockVcsSupport.ourMockLogProviders;
    }
    else {
      // Providers are resolved for all VCS roots of the project, then the one for this root is
      // picked.
      providers = VcsLogManager.findLogProviders(Arrays.asList(ProjectLevelVcsManager.getInstance(project).getAllVcsRoots()), project);
    }

    final VcsLogProvider logProvider = providers == null ? null : providers.get(vcsRoot);
    // Null when no provider exists for the root; otherwise the callback decides, and may also
    // return null.
    return logProvider == null ? null : vcsSupportProvider.createVcsSupport(logProvider);
  }

  @FunctionalInterface
  public interface DvcsSupportProvider {

    @Nullable
    VcsSupport<?> createVcsSupport(@NotNull VcsLogProvider vcsLogProvider);
  }
}
