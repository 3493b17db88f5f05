/*
 * Detects which Upsource projects hold the commits of the local VCS roots and records, per project
 * id, a local root URL and a server file-id prefix in the project settings. A settings listener
 * and explicit calls schedule a scan through a SimpleUpdater that merges pending requests.
 * scanProjectIds gets a connector and runs MyTask under progress. MyTask loads local history,
 * picks one marker commit per root, finds those commits on the server, derives root and prefix
 * from indexed revisions, then picks a preferred project. applyResults writes new ids into
 * settings and notifies listeners; the scanning flag, last problem and listener list are read on
 * the dispatch thread.
 */
package com.jetbrains.upsource.idea;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.FindCommitShortResult;
import com.jetbrains.upsource.idea.client.RevisionChangeDescriptor;
import com.jetbrains.upsource.idea.client.RevisionDescriptorAndProjectId;
import com.jetbrains.upsource.idea.client.RevisionDiffType;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceRevisionState;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.ProjectUtilities;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.SimpleUpdater;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;
import com.jetbrains.upsource.idea.util.UsersUtil;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.idea.vcs.VcsCache;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionShortInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceProjectIdsDetector extends UpsourceProjectService {
  private static final Logger LOG = Logger.getInstance(UpsourceProjectIdsDetector.class);

  /**
   * Listeners added on the dispatch thread and run by fireScanningStatusChanged whenever scanning
   * starts or finishes.
   */
  private final List<Runnable> myScanningListeners = new ArrayList<>();

  // guarded by EDT
  private String myUpsourceUrl;
  /**
   * Starts true so isScanning reports false before the first scan; scanProjectIds clears it once a
   * connector is available and applyResults sets it again.
   */
  private boolean myScanningFinished = true;
  /**
   * Problem text of the last applied scan; null after a successful scan or when the task produced
   * no result.
   */
  private String myLastProblem;

  /**
   * The Boolean parameter is the showProgress flag, so requests queued while one is pending
   * collapse into a single scan.
   */
  private final SimpleUpdater<Boolean> myProjectScanningUpdater = new SimpleUpdater<Boolean>(this, null) {
    @Override
    @NotNull
    protected Boolean mergeParams(@NotNull Boolean oldParams, @NotNull Boolean newParams) {
      // OR-merge: a pending silent request (false) followed by a visible one (true) yields one
      // visible scan, so a request for progress is never lost by merging.
      return oldParams || newParams;
    }

    @Override
    protected void performUpdate(@NotNull Boolean showProgress, @NotNull Runnable runAfter) {
      // runAfter is handed on and run by scanProjectIds or the task when scanning ends; the two
      // calls below are not chained on it and do not wait for the scan result.
      scanProjectIds(showProgress, runAfter);
      UsersUtil.updateUserTimezoneOffset(myProject);
      ProjectUtilities.checkConnectedToGithubOrGitlab(myProject);
    }
  };

  protected UpsourceProjectIdsDetector(Project project) {
    super(project);
  }

  @Override
  public void initialize() {
    // In unit test mode no listener is installed and no scan is ever scheduled from here.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    if (settings == null) {
      return;
    }

    // Cached so the listener can tell a real URL change from other settings changes; only a
    // changed URL triggers a rescan.
    myUpsourceUrl = settings.getUpsourceUrl();
    settings.addListener(() -> {
      UpsourceProjectSettings settings1 = UpsourceProjectSettings.getInstance(myProject);
      if (settings1 == null) {
        return;
      }
      final String newUpsourceUrl = settings1.getUpsourceUrl();
      // Comparing.equal treats two nulls as equal, so clearing an already empty URL does not
      // rescan.
      if (!Comparing.equal(newUpsourceUrl, myUpsourceUrl)) {
        myUpsourceUrl = newUpsourceUrl;
        scheduleProjectScanning();
      }
    });

    // First scan after start-up, independent of the listener.
    scheduleProjectScanning();
  }

  @Nullable
  public static UpsourceProjectIdsDetector getInstance(@NotNull Project project) {
    // The disposal check and the service lookup run inside one read action; a disposed project
    // yields null instead of a service lookup.
    return ApplicationManager.getApplication().runReadAction(
      (Computable<UpsourceProjectIdsDetector>)() -> project.isDisposed()
                                                    ? null
                                                    : ServiceManager.getService(project, UpsourceProjectIdsDetector.class));
  }

  public void scheduleProjectScanning() {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    if (settings == null) {
      return;
    }
    // Progress is shown only while no project id is configured, so first-time detection is visible
    // and rescans with an existing id run with a null progress mode.
    scheduleProjectScanning(settings.getProjectId() == null);
  }

  public void scheduleProjectScanning(boolean showProgress) {
    myProjectScanningUpdater.requestUpdating(showProgress, true);
  }

  public void scanProjectIds(boolean showProgress, @NotNull final Runnable runAfter) {
    // When no connector is obtained, runAfter still runs so the caller's completion callback fires
    // on this path too, and the scanning flag is left untouched.
    AuthManager.getUpsourceConnector(myProject, connector -> {
      if (connector == null) {
        runAfter.run();
        return;
      }

      // Cleared before firing so listeners that query isScanning during the notification see true.
      myScanningFinished = false;
      fireScanningStatusChanged();
      // showProgress doubles as the task's showResultNotification flag, so a silent scan never
      // posts the selection notification.
      Util.runUnderProgress(myProject, showProgress ? ProgressMode.BACKGROUND : null,
                            UpsourceBundle.message("upsource.project.detection.progress.title"), "",
                            new MyTask(connector, showProgress, runAfter));
    }, showProgress ? ProgressMode.BACKGROUND : null, false);
  }

  public boolean isScanning() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    return !myScanningFinished;
  }

  @Nullable
  public String getLastProblem() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    return myLastProblem;
  }

  public void addScanningListener(@NotNull Runnable listener) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    myScanningListeners.add(listener);
  }

  /**
   * Sequence:
   * #1 Get commit history of all local VCS roots.
   * #2 Choose a marker commit for each VCS root.
   * #3 Find marker commits from #2 in Upsource.
   * #4 For each Upsource project found in #3 compute the upsource root and the file id prefix
   * using recent commits indexed in Upsource.
   */
  private class MyTask extends SimpleTask {
    /**
     * Progress is split into 5 equal slices of 0.2; subTaskStarted picks a slice by index and
     * publishProgressFraction maps 0..1 into it, e.g. slice 2 at half done gives 0.4 + 0.5 * 0.2 =
     * 0.5.
     */
    private static final int SUB_TASKS_COUNT = 5;
    private static final double SUB_TASK_FRACTION = 1. / SUB_TASKS_COUNT;
    @NotNull
    private final UpsourceConnector myConnector;
    @NotNull
    private final Runnable myRunAfter;
    /**
     * Start of the current slice, set by subTaskStarted and added by publishProgressFraction.
     */
    private double myCurrentSubTaskFractionStart;

    /**
     * Per VCS root, commit ids loaded from head, so index 0 is the newest and the last entry the
     * oldest loaded; roots with no commits or a load error are absent.
     */
    private Map<VirtualFile, List<String>> myHistory;
    /**
     * At most one marker commit per root, used to locate the root's project on the server.
     */
    private Map<VirtualFile, VcsRevisionShortInfo> myMarkerCommits;
    /**
     * Project id to (chosen local root, file-id prefix); filled by computeProjectId2RootMap and
     * read by computePreferredProjectId.
     */
    private Map<String, Pair<VirtualFile, String>> myProjectId2RootAndFileIdPrefix;

    private final boolean myShowResultNotification;
    /**
     * Written by run and consumed by applyResults; may stay null if applyResults is reached
     * without run having stored a result.
     */
    private MyScanningResult myScanningResult;

    public MyTask(@NotNull UpsourceConnector connector, boolean showResultNotification,  @NotNull Runnable runAfter) {
      super();
      myConnector = connector;
      myShowResultNotification = showResultNotification;
      myRunAfter = runAfter;
    }

    @Override
    public void run() {
      myScanningResult = scanProjectIds();
    }

    @Override
    public void applyResults() {
      myScanningFinished = true;
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);

      if (settings != null && myScanningResult != null) {
        UpsourceProjectSettings.MyState state = settings.getState();
        // Only ids not already stored are added; an id already in settings keeps its old root URL
        // and prefix even if this scan computed different ones.
        Collection<String> newProjectIds = ContainerUtil.subtract(myScanningResult.myProjectId2RootUrl.keySet(),
                                                                  state.getProjectId2RootUrl().keySet());
        if (!newProjectIds.isEmpty()) {
          for (String projectId : newProjectIds) {
            state.getProjectId2RootUrl().put(projectId, myScanningResult.myProjectId2RootUrl.get(projectId));
            state.getProjectId2FileIdPrefix().put(projectId, myScanningResult.myProjectId2FileIdPrefix.get(projectId));
          }
          // A project is chosen only when none is chosen yet; without a preferred id the first
          // element of the subtraction result is used.
          if (state.getChosenProjectId() == null || state.getChosenProjectId().isEmpty()) {
            String chosenProject = myScanningResult.myChosenProject;
            state.setChosenProjectId(chosenProject != null ? chosenProject : newProjectIds.iterator().next());

            if (myShowResultNotification) {
              Util.reportNotification(myProject, "Upsource Project Detection", "Project \"" + chosenProject + "\" is selected",
                                      NotificationType.INFORMATION);
            }
          }
          // The mutated state is pushed back through loadState so the settings object takes it as
          // its current state.
          settings.loadState(state);
        }
      }
      // A null result leaves no problem text, the same as success.
      myLastProblem = myScanningResult == null ? null : myScanningResult.myProblem;
      fireScanningStatusChanged();
      myRunAfter.run();
    }

    @NotNull
    private MyScanningResult scanProjectIds() {
      // Each stage depends on the previous one's field: myHistory feeds chooseMarkerCommits,
      // myMarkerCommits feeds the server lookup; an empty stage ends the scan with a problem
      // message.
      loadHistory(myProject);
      if (myHistory.isEmpty()) {
        LOG.debug("history size is " + myHistory.size());
        return new MyScanningResult("VCS history is empty.");
      }

      chooseMarkerCommits();
      if (myMarkerCommits.isEmpty()) {
        return new MyScanningResult("Cannot choose suitable commits for detection. Probably there are too few commits.");
      }

      // Guarantees a non-null map even if the next call fails before assigning its own.
      myProjectId2RootAndFileIdPrefix = Collections.emptyMap();
      String problem = computeProjectId2RootMap(); //sets myProjectId2RootAndFileIdPrefix as a side effect
      if (myProjectId2RootAndFileIdPrefix.isEmpty()) {
        // The problem can be null here when the server returned commits but none of them matched a
        // local marker commit.
        return new MyScanningResult(problem);
      }

      String preferredProjectId = computePreferredProjectId();

      Map<String, String> projectId2RootUrl = new HashMap<>(myProjectId2RootAndFileIdPrefix.size());
      Map<String, String> projectId2FileIdPrefix = new HashMap<>(myProjectId2RootAndFileIdPrefix.size());
      for (Map.Entry<String, Pair<VirtualFile, String>> entry : myProjectId2RootAndFileIdPrefix.entrySet()) {
        // Roots are stored as URLs because settings persist strings, not VirtualFile objects.
        projectId2RootUrl.put(entry.getKey(), entry.getValue().getFirst().getUrl());
        projectId2FileIdPrefix.put(entry.getKey(), entry.getValue().getSecond());
      }

      return new MyScanningResult(projectId2RootUrl, projectId2FileIdPrefix, preferredProjectId, null);
    }

    /**
     * Drops a candidate whose root equals another's while its prefix strictly extends the other's
     * prefix, e.g. (root /r, "/sub/") is dropped in favour of (root /r, "/"), and a candidate
     * whose root lies strictly inside another candidate's root. A candidate never removes itself:
     * same root with the same prefix fails the first test and the ancestor test is strict.
     */
    private String computePreferredProjectId() {
      //remove a project if it is nested into another project with the same root (preferred other)
      Map<String, Pair<VirtualFile, String>> filteredMap = new HashMap<>();
      for (Map.Entry<String, Pair<VirtualFile, String>> entry : myProjectId2RootAndFileIdPrefix.entrySet()) {
        Pair<VirtualFile, String> pair1 = entry.getValue();
        boolean remove = false;
        for (Pair<VirtualFile, String> pair2 : myProjectId2RootAndFileIdPrefix.values()) {
          if (pair1.getFirst().equals(pair2.getFirst()) && !pair1.getSecond().equals(pair2.getSecond()) &&
              pair1.getSecond().startsWith(pair2.getSecond())) {
            remove = true;
            break;
          }
          if (VfsUtil.isAncestor(pair2.getFirst(), pair1.getFirst(), true)) {
             remove = true;
             break;
          }
        }
        if (!remove) {
          filteredMap.put(entry.getKey(), pair1);
        }
      }

      // Fallback keeps the unfiltered map so Collections.min below never sees an empty set.
      if (filteredMap.isEmpty()) {
        filteredMap = myProjectId2RootAndFileIdPrefix;
      }

      String preferredProjectId = null;
      // Commit history is consulted only when more than one candidate survives filtering.
      if (filteredMap.size() > 1) {
        preferredProjectId = chooseProjectIdUsingHistory(filteredMap);
      }
      if (preferredProjectId == null) {
        // Lexicographically smallest id as a deterministic tie-breaker when history does not
        // single out one project.
        preferredProjectId = Collections.min(filteredMap.keySet());
      }
      return preferredProjectId;
    }

    /**
     * Slice 1 of the progress bar; picks the marker commit for each root that has loaded history.
     */
    private void chooseMarkerCommits() {
      subTaskStarted("Choosing commits for detection", 1);

      // Empty map first so the field is non-null on the early return and the caller's isEmpty
      // check works.
      myMarkerCommits = Collections.emptyMap();
      Map<VirtualFile, VcsCache> cacheDatas = VcsCacheManager.getForAllRoots(myProject);
      if (cacheDatas.isEmpty()) {
        LOG.debug("no vcs roots");
        return;
      }

      myMarkerCommits = new HashMap<>();
      Set<Map.Entry<VirtualFile, VcsCache>> entries = cacheDatas.entrySet();
      // Each root advances progress by an equal share, e.g. 4 roots publish 0, 0.25, 0.5, 0.75 and
      // then 1.
      double step = 1. / entries.size();
      int i = 0;
      for (Map.Entry<VirtualFile, VcsCache> entry : entries) {
        ProgressManager.checkCanceled();

        publishProgressFraction(step * i);

        VirtualFile vcsRoot = entry.getKey();
        VcsCache cache = entry.getValue();

        List<String> commits = myHistory.get(vcsRoot);
        // Roots without loaded history get no marker.
        VcsRevisionShortInfo info = commits == null ? null :chooseMarkerCommit(cache, commits);
        if (info != null) {
          myMarkerCommits.put(vcsRoot, info);
        }
        ++i;
      }

      publishProgressFraction(1);
      LOG.debug("old commits map size is " + myMarkerCommits.size());
    }

    @Nullable
    private VcsRevisionShortInfo chooseMarkerCommit(@NotNull VcsCache cache, @NotNull List<String> commits) {
      if (commits.isEmpty()) return null;
      // The last loaded id is the oldest, since history is loaded from head.
      String oldestCommitId = commits.get(commits.size() - 1);

      try {
        // For a distributed VCS the oldest loaded commit is taken as is, without checking which
        // files it touches.
        if (cache.isDvcs()) {
          VcsRevisionShortInfo info = cache.getVcsRevisionShortInfo(oldestCommitId);
          return info != null ? info : null;
        }

        VcsRevisionFullInfo revisionInfo = cache.getVcsRevisionFullInfo(oldestCommitId);
        if (revisionInfo != null && containsLocalChanges(revisionInfo)) {
          return revisionInfo;
        }
        // Otherwise the search walks from the oldest loaded commit toward head, e.g. for 30 ids it
        // tries index 29, then 28 down to 0, and stops at the first commit touching a file inside
        // the project.
        for (int i = commits.size() - 2; i >= 0; --i) {
          revisionInfo = cache.getVcsRevisionFullInfo(commits.get(i));
          if (revisionInfo != null && containsLocalChanges(revisionInfo)) {
            return revisionInfo;
          }
        }
        return null;
      }
      catch (VcsException e) {
        // A VCS error is reported and gives no marker for this root; other roots are still
        // processed.
        Util.reportErrorNotification(myProject, "VCS Error", e, LOG);
        return null;
      }
    }

    @Nullable
    private String chooseProjectIdUsingHistory(@NotNull  Map<String, Pair<VirtualFile, String>> candidates) {
      // The candidate with the smallest local root path is used, so the same root is examined for
      // equal inputs; its history is walked from head.
      Pair<VirtualFile, String> someCandidate = Collections.min(candidates.values(), Comparator.comparing(p -> p.getFirst().getPath()));
      List<String> historyForSomeRoot = ContainerUtil.notNullize(myHistory.get(someCandidate.getFirst()));
      VcsCache vcsCache = VcsCacheManager.getForFile(myProject, someCandidate.getFirst());
      if (vcsCache == null) {
        return null;
      }

      int i = 0;
      for (String commitId : historyForSomeRoot) {
        VcsRevisionShortInfo commitDetails;
        try {
          commitDetails = vcsCache.getVcsRevisionShortInfo(commitId);
        }
        catch (VcsException e) {
          Util.reportErrorNotification(myProject, "VCS Error", e, LOG);
          return null;
        }
        if (commitDetails != null) {
          Set<String> suitableProjectIds = new HashSet<>();
          for (Map.Entry<String, Pair<VirtualFile, String>> entry : candidates.entrySet()) {
            String candidateProjectId = entry.getKey();
            // Each commit is checked against every candidate; exactly one owner decides, several
            // owners end the search with null, and no owner moves on to the next commit.
            if (myConnector.commitExistsInUpsource(candidateProjectId, commitDetails.getVcsRevisionId())) {
              suitableProjectIds.add(candidateProjectId);
            }
          }
          if (suitableProjectIds.size() == 1) {
            return suitableProjectIds.iterator().next();
          }
          if (suitableProjectIds.size() > 1) {
            return null;
          }
        }
        // The counter grows for every commit, including ones without details, so at most 51
        // commits are examined before giving up.
        if (++i > 50) {
          break;
        }
      }

      return null;
    }

    /**
     * Requests commits[index, index + count) clipped to the list end, e.g. index 3, count 3, size
     * 5 asks for 2 ids, and adds every returned descriptor to resultMap keyed by revision id;
     * server errors are only logged.
     */
    private void findAndLoadOneCommit(@NotNull String projectId,
                                                                        @NotNull List<? extends VcsRevisionShortInfo> commits,
                                                                        int index,
                                                                        int count,
                                                                        @NotNull Map<VcsRevisionId, RevisionDescriptorAndProjectId>
                                                                          resultMap) {
      List<VcsRevisionId> idsToRequest = ContainerUtil.map(commits.subList(index, Math.min(commits.size(), index + count)),
                                                           VcsRevisionShortInfo::getVcsRevisionId
      );
      Map<String, List<RevisionDescriptorAndProjectId>> revisionsMap =
        myConnector.findFullCommits(projectId, idsToRequest, new LoggingThrowableConsumer(LOG));
      if (revisionsMap.isEmpty()) {
        return;
      }

      for (List<RevisionDescriptorAndProjectId> list : revisionsMap.values()) {
        for (RevisionDescriptorAndProjectId revisionDescriptorAndProjectId : list) {
          VcsRevisionId vcsRevisionId = VcsRevisionId.Companion.create(revisionDescriptorAndProjectId.getRevisionDescriptor());
          resultMap.put(vcsRevisionId, revisionDescriptorAndProjectId);
        }
      }
    }

    /**
     * Fills myProjectId2RootAndFileIdPrefix. One Upsource project can correspond to several local vcs roots,
     * so a single root is chosen for each project.
     * The keys of the map are projectIds,
     * the values are pairs <chosenVcsRoot, fileIdPrefix>, where fileIdPrefix is prefix of all files on the server for this
     * particular "chosenVcsRoot".
     *
     * @return the problem description, or null if no problem was found
     */
    @Nullable
    private String computeProjectId2RootMap() {
      // Carries the problem message out of the helper, which also has to return the map.
      Ref<String> problemRef = Ref.create();
      //project_id => (upsource_root_path => file_id_prefix)
      Map<String, Map<VirtualFile, String>> projectId2Variants = computeProjectId2RootAndFileIdPrefix(problemRef);

      myProjectId2RootAndFileIdPrefix = new HashMap<>();
      for (Map.Entry<String, Map<VirtualFile, String>> entry : projectId2Variants.entrySet()) {
        Map<VirtualFile, String> root2fileIdPrefix = entry.getValue();
        // Projects with no candidate root are left out of the result.
        if (!root2fileIdPrefix.isEmpty()) {
          myProjectId2RootAndFileIdPrefix.put(entry.getKey(), chooseOnlyRoot(root2fileIdPrefix));
        }
      }

      return problemRef.get();
    }

    @NotNull
    private Pair<VirtualFile, String> chooseOnlyRoot(@NotNull Map<VirtualFile, String> root2fileIdPrefix) {
      String resultRootUrl = null;
      String resultFileIdPrefix = null;

      if (root2fileIdPrefix.size() > 1) {  //try to compute the "intersection" of the roots
        for (Map.Entry<VirtualFile, String> entry : root2fileIdPrefix.entrySet()) {
          String rootUrl = entry.getKey().getUrl();
          String fileIdPrefix = entry.getValue();
          if (fileIdPrefix.endsWith("/")) {
            fileIdPrefix = fileIdPrefix.substring(0, fileIdPrefix.length() - 1);
          }

          int commonSuffixLength = StringUtil.commonSuffixLength(rootUrl, fileIdPrefix);
          //do not allow cutting a sub-folder other than the whole folder!
          int idx = rootUrl.length() - commonSuffixLength;
          if (idx < rootUrl.length()) {
            int idx1 = rootUrl.indexOf('/', idx);
            if (idx1 > idx) {
              commonSuffixLength -= (idx1 - idx);
            }
          }

          rootUrl = rootUrl.substring(0, rootUrl.length() - commonSuffixLength);
          fileIdPrefix = fileIdPrefix.substring(0, fileIdPrefix.length() - commonSuffixLength);
          if (resultFileIdPrefix != null) {
            // Any disagreement between roots clears both results so the fallback below is used.
            if (!resultFileIdPrefix.equals(fileIdPrefix) || !resultRootUrl.equals(rootUrl)) {
              resultFileIdPrefix = null;
              resultRootUrl = null;
              break;
            }
          }
          resultFileIdPrefix = fileIdPrefix;
          resultRootUrl = rootUrl;
        }
      }
      if (resultFileIdPrefix != null) {
        VirtualFile newRoot = VirtualFileManager.getInstance().findFileByUrl(resultRootUrl);
        if (newRoot != null) {
          return Pair.create(newRoot, resultFileIdPrefix + "/");
        }
      }

      Map.Entry<VirtualFile, String> entry = Collections.min(root2fileIdPrefix.entrySet(), Comparator
        .comparing(o -> o.getKey().getPath()));
      return Pair.create(entry.getKey(), entry.getValue());
    }

    @NotNull
    private List<FindCommitShortResult> findMarkerCommitsInUpsource() {
      List<VcsRevisionId> localRevIds = ContainerUtil.map(myMarkerCommits.values(), VcsRevisionShortInfo::getVcsRevisionId);
      // No project id is passed, and the result lists of all returned keys are flattened; server
      // errors are shown as notifications.
      Map<String, List<FindCommitShortResult>> revisionsMap =
        myConnector.findShortCommits(null, localRevIds, new NotifyingThrowableConsumer(myProject, LOG));
      LOG.debug("revisions got from Upsource: " + revisionsMap.keySet());
      if (revisionsMap.isEmpty()) {
        return Collections.emptyList();
      }

      return ContainerUtil.concat(revisionsMap.values());
    }

    @NotNull
    private String buildCannotFindCommitsInUpsourceError(@NotNull Map<VirtualFile, VcsRevisionShortInfo> root2Commit) {
      if (root2Commit.size() == 1) {
        return "Cannot find commit in Upsource: " +
               UpsourceRevisionsUtil.INSTANCE.shortenCommitId(root2Commit.values().iterator().next().getCommitId());
      }
      else {
        StringBuilder builder = new StringBuilder("Cannot find commits in Upsource:");
        for (Map.Entry<VirtualFile, VcsRevisionShortInfo> entry : root2Commit.entrySet()) {
          builder.append("<br>").append(UpsourceRevisionsUtil.INSTANCE.shortenCommitId(entry.getValue().getCommitId())).
            append(" in ").append(entry.getKey().getName());
        }
        return builder.toString();
      }
    }

    /**
     * @param problemRef            Set to the non-empty error message if no marker commits are found in Upsource
     * @return the mapping "UpsourceProjectId => (upsource_root => file_id_prefix)",
     * in which upsource_root is a local folder corresponding to the root folder of the Upsource project.
     */
    @NotNull
    private Map<String, Map<VirtualFile, String>> computeProjectId2RootAndFileIdPrefix(@NotNull Ref<String> problemRef) {
      // Slice 2 covers the server lookup of marker commits and slice 3 the path mapping.
      subTaskStarted("Getting revisions from server", 2);

      Map<VirtualFile, VcsRevisionShortInfo> vcsRoot2Commit = myMarkerCommits;
      List<FindCommitShortResult> commitIdAndProjectIdList = findMarkerCommitsInUpsource();
      if (commitIdAndProjectIdList.isEmpty()) {
        problemRef.set(buildCannotFindCommitsInUpsourceError(vcsRoot2Commit));
        return Collections.emptyMap();
      }

      // Reverse index from marker revision to its root; if two roots share a marker revision the
      // later entry wins.
      Map<VcsRevisionId, VirtualFile> commitId2VcsRoot = new HashMap<>(vcsRoot2Commit.values().size());
      for (Map.Entry<VirtualFile, VcsRevisionShortInfo> entry : vcsRoot2Commit.entrySet()) {
        VirtualFile vcsRoot = entry.getKey();
        VcsRevisionId revisionId = entry.getValue().getVcsRevisionId();
        commitId2VcsRoot.put(revisionId, vcsRoot);
      }

      subTaskStarted("Computing path mappings", 3);

      // projectId => (upsource_root => file_id_prefix)
      Map<String, Map<VirtualFile, String>> result = new HashMap<>();
      double step = 1. / commitIdAndProjectIdList.size();
      int i = 0;
      for (FindCommitShortResult commitIdAndProjectId : commitIdAndProjectIdList) {
        publishProgressFraction(i * step);
        String projectId = commitIdAndProjectId.getProjectId();
        VcsRevisionId vcsRevisionId = commitIdAndProjectId.getVcsRevisionId();

        // Server results for revisions that are not local markers are skipped.
        VirtualFile vcsRoot = commitId2VcsRoot.get(vcsRevisionId);
        if (vcsRoot == null) {
          ++i;
          continue;
        }

        // by default the vcs root itself is used as the upsource root
        VirtualFile upsourceRoot = vcsRoot;
        // This default (vcs root, "/") stays when no indexed revisions are found or they disagree
        // on the mapping.
        String fileIdPrefix = "/";

        List<Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>>> revPairs = findRevisionIndexedInUpsourceWithChanges(projectId, vcsRoot);
        if (revPairs != null && !revPairs.isEmpty()) {
          // the mapping is used only if all the revision pairs give the same result
          LOG.debug("indexed_rev_pairs for '" + projectId + "': " + revPairs.size());

          Pair<VirtualFile, String> newValue = computeUpsourceRootAndFileIdPrefix(vcsRoot, revPairs);
          if (newValue != null) {
            upsourceRoot = newValue.getFirst();
            fileIdPrefix = newValue.getSecond();
            LOG.debug("computed upsource_root and file_id_prefix: [" + upsourceRoot.getPath() + " " + fileIdPrefix + "]");
          }
        }

        // Only the outermost roots are kept per project: a root inside an existing one is dropped,
        // and a new root removes existing roots inside it, e.g. {/w/a} plus /w becomes {/w}. The
        // ancestor test is strict, so the same root found again just overwrites its prefix.
        Map<VirtualFile, String> map = result.computeIfAbsent(projectId, k -> new HashMap<>());
        boolean nested = false;
        for (VirtualFile root : map.keySet()) {
          if (VfsUtil.isAncestor(root, upsourceRoot, true)) {
            nested = true;
          }
        }
        if (!nested) {
          map.put(upsourceRoot, fileIdPrefix);
          Iterator<VirtualFile> it = map.keySet().iterator();
          while(it.hasNext()) {
            VirtualFile f = it.next();
            if (VfsUtil.isAncestor(upsourceRoot, f, true)) {
              it.remove();
            }
          }
        }
        ++i;
      }

      publishProgressFraction(1);
      return result;
    }

    /**
     * Maps a 0..1 progress within the current slice onto the whole bar; does nothing without an
     * indicator.
     */
    private void publishProgressFraction(double fraction) {
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      if (indicator != null) {
        indicator.setFraction(myCurrentSubTaskFractionStart + fraction * SUB_TASK_FRACTION);
      }
    }

    /**
     * The slice start is updated only when an indicator exists, so progress fractions are
     * meaningful only under a progress indicator.
     */
    private void subTaskStarted(@NotNull String message, int index) {
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      if (indicator != null) {
        LOG.debug(message);
        indicator.setText(message);
        myCurrentSubTaskFractionStart = SUB_TASK_FRACTION * index;
        indicator.setFraction(myCurrentSubTaskFractionStart);
      }
    }

    /**
     * Examines at most the 50 newest commits of the root. A distributed VCS validates them in one
     * pass; otherwise windows of 6 are validated one by one, e.g. 20 ids give [0,6), [6,12),
     * [12,18), [18,20), stopping once 3 pairs are collected across windows. Returns null without
     * history or cache, an empty list when nothing usable is indexed.
     */
    @Nullable
    private List<Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>>> findRevisionIndexedInUpsourceWithChanges(
      @NotNull String projectId,
      @NotNull VirtualFile vcsRoot) {
      List<String> historyForRoot = myHistory.get(vcsRoot);
      if (historyForRoot == null) {
        return null;
      }

      VcsCache vcsCache = VcsCacheManager.getForFile(myProject, vcsRoot);
      if (vcsCache == null) {
        return null;
      }

      List<Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>>> result = new ArrayList<>();
      if (vcsCache.isDvcs()) {
        List<VcsRevisionFullInfo> vcsRevisionInfos = getAndValidateVcsFullRevisionInfos(vcsCache, historyForRoot.subList(0, Math.min(historyForRoot.size(), 50)));
        if (vcsRevisionInfos == null || vcsRevisionInfos.isEmpty()) {
          return result;
        }
        fillRevisionsIndexedOnUpsource(projectId, vcsRevisionInfos, result);
      }
      else {
        for (int start = 0; start < Math.min(historyForRoot.size(), 50); start += 2 * 3) {
          List<VcsRevisionFullInfo> vcsRevisionInfos = getAndValidateVcsFullRevisionInfos(vcsCache, historyForRoot.subList(
            start,
            Math.min(historyForRoot.size(), start + 2 * 3)
          ));
          if (vcsRevisionInfos == null || vcsRevisionInfos.isEmpty()) {
            continue;
          }
          if (fillRevisionsIndexedOnUpsource(projectId, vcsRevisionInfos, result)) {
            return result;
          }
        }
      }
      return result;
    }

    /**
     * Walks the revisions, fetching server data in batches of 3 aligned to the index (i = 0 loads
     * 0..2, i = 3 loads 3..5), keeps only INDEXED revisions with at least one change, and returns
     * true once resultMap holds exactly 3 pairs, counting pairs added by earlier calls.
     */
    private boolean fillRevisionsIndexedOnUpsource(@NotNull String projectId,
                                                   @NotNull List<VcsRevisionFullInfo> vcsRevisionInfos,
                                                   @NotNull List<Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>>> resultMap) {
      Map<VcsRevisionId, RevisionDescriptorAndProjectId> upsourceRevisionsMap = new HashMap<>();

      int mappingDetectionFactor = 3;
      int i = 0;
      for (VcsRevisionFullInfo revisionInfo : vcsRevisionInfos) {
        if (i % mappingDetectionFactor == 0) { // request commits from Upsource in batches of mappingDetectionFactor
          findAndLoadOneCommit(projectId, vcsRevisionInfos, i, mappingDetectionFactor, upsourceRevisionsMap);
        }
        RevisionDescriptorAndProjectId rd = upsourceRevisionsMap.get(revisionInfo.getVcsRevisionId());
        if (rd == null || rd.getRevisionDescriptor().getState() != UpsourceRevisionState.INDEXED) {
          ++i;
          continue;
        }

        // only the first changed file is sufficient
        List<RevisionChangeDescriptor> revisionChanges =
          myConnector.getClient().getRevisionsClient().loadRevisionChanges(projectId,
                                                                           rd.getRevisionDescriptor().getId(),
                                                                           1,
                                                                           new LoggingThrowableConsumer(LOG));
        if (revisionChanges == null || revisionChanges.isEmpty()) {
          ++i;
          continue;
        }
        resultMap.add(Pair.create(revisionInfo, revisionChanges));
        if (resultMap.size() == mappingDetectionFactor) {
          return true;
        }
        ++i;
      }

      return false;
    }

    /**
     * Loads full info for all ids at once, then keeps history order, dropping ids without info or
     * whose changes fail validateChanges; a VCS error is reported and yields null.
     */
    @Nullable
    private List<VcsRevisionFullInfo> getAndValidateVcsFullRevisionInfos(@NotNull VcsCache vcsCache, @NotNull List<String> historyFirstPart) {
      Map<String, VcsRevisionFullInfo> vcsRevisionFullInfosMap;
      try {
        vcsRevisionFullInfosMap = vcsCache.getVcsRevisionsFullInfos(historyFirstPart);
      }
      catch (VcsException e) {
        Util.reportErrorNotification(myProject, "VCS Error", e, LOG);
        return null;
      }

      return ContainerUtil.mapNotNull(historyFirstPart, commitId -> {
        VcsRevisionFullInfo fullInfo = vcsRevisionFullInfosMap.get(commitId);
        return fullInfo != null && validateChanges(fullInfo.getChanges()) ? fullInfo : null;
      });
    }

    /**
     * A revision qualifies only if none of its changes is a move or lacks both sides, every
     * present side is under the project, and at least one change is not a directory; an empty
     * change list fails.
     */
    private boolean validateChanges(@NotNull Collection<Change> changes) {
      if (changes.isEmpty()) {
        return false;
      }

      boolean containsNonDirs = false;
      for (Change change : changes) {
        Change.Type changeType = change.getType();
        if (changeType == Change.Type.MOVED) {
          return false;
        }

        ContentRevision afterRevision = change.getAfterRevision();
        ContentRevision beforeRevision = change.getBeforeRevision();

        if (afterRevision == null && beforeRevision == null) {
          return false;
        }

        boolean directory = false;

        if (afterRevision != null) {
          directory = afterRevision.getFile().isDirectory();
          if (!isLocalChange(afterRevision)) {
            return false;
          }
        }

        if (beforeRevision != null) {
          directory = directory || beforeRevision.getFile().isDirectory();
          if (!isLocalChange(beforeRevision)) {
            return false;
          }
        }
        if (!directory) {
          containsNonDirs = true;
        }
      }
      return containsNonDirs;
    }

    /**
     * Looser than validateChanges: true as soon as one change has a side and all of its present
     * sides are under the project.
     */
    private boolean containsLocalChanges(@NotNull VcsRevisionFullInfo revisionFullInfo) {
      for (Change change : revisionFullInfo.getChanges()) {
        ContentRevision beforeRevision = change.getBeforeRevision();
        ContentRevision afterRevision = change.getAfterRevision();
        if (beforeRevision == null && afterRevision == null ||
            beforeRevision != null && !isLocalChange(beforeRevision) ||
            afterRevision != null && !isLocalChange(afterRevision)) {
          continue;
        }
        return true;
      }
      return false;
    }

    /**
     * Runs under a read action; a path counts as local when it lies under the project base path or
     * any content root, the root itself included since the strict flag is false, and a disposed
     * project gives false.
     */
    private boolean isLocalChange(@NotNull ContentRevision revision) {
      return ApplicationManager.getApplication().runReadAction((Computable<Boolean>)() -> {
        if (myProject.isDisposed()) {
          return false;
        }

        String changedFilePath = revision.getFile().getPath();
        String baseProjectDirPath = myProject.getBasePath();
        if (baseProjectDirPath != null && FileUtil.isAncestor(baseProjectDirPath, changedFilePath, false)) {
          return true;
        }
        for (VirtualFile contentRoot : ProjectRootManager.getInstance(myProject).getContentRoots()) {
          if (FileUtil.isAncestor(contentRoot.getPath(), changedFilePath, false)) {
            return true;
          }
        }
        return false;
      });
    }

    /**
     * Computes the pair <upsource_root, file_id_prefix> that must be the same for all the revision pairs.
     * @return the computed pair or null if computing failed for any reason
     */
    @Nullable
    private Pair<VirtualFile, String> computeUpsourceRootAndFileIdPrefix(@NotNull VirtualFile vcsRoot,
                                                                         @NotNull List<Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>>> revPairs) {
      Pair<VirtualFile, String> rootPathAndFileIdPrefix = null;
      for (Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>> pair : revPairs) {
        Pair<VirtualFile, String> newRootPathAndFileId = computeUpsourceRootAndFileIdPrefixByChangeList(vcsRoot, pair);
        LOG.debug("<rootPath,fileId>=" + rootPathAndFileIdPrefix);
        if (rootPathAndFileIdPrefix != null && !rootPathAndFileIdPrefix.equals(newRootPathAndFileId)) {
          return null;
        }
        rootPathAndFileIdPrefix = newRootPathAndFileId;
      }
      return rootPathAndFileIdPrefix;
    }

    @Nullable
    private Pair<VirtualFile, String> computeUpsourceRootAndFileIdPrefixByChangeList(@NotNull VirtualFile vcsRoot,
                                                                                     @NotNull Pair<VcsRevisionFullInfo, List<RevisionChangeDescriptor>> revPair) {
      List<RevisionChangeDescriptor> revisionChanges = revPair.getSecond();
      // Added, removed and modified entries are preferred; other kinds are used only when none of
      // these is present.
      List<RevisionChangeDescriptor> filteredRevisionChanges = ContainerUtil.filter(revisionChanges,
                                                                                    rcd -> rcd.getDiffType() ==
                                                                                           RevisionDiffType.ADDED ||
                                                                                           rcd.getDiffType() ==
                                                                                           RevisionDiffType.REMOVED ||
                                                                                           rcd.getDiffType() ==
                                                                                           RevisionDiffType.MODIFIED);
      if (filteredRevisionChanges.isEmpty()) {
        filteredRevisionChanges = revisionChanges;
      }

      // A copy, so matched local changes can be removed without touching the revision's own change
      // list.
      Collection<Change> changes = new HashSet<>(revPair.getFirst().getChanges());
      Pair<VirtualFile, String> result = null;
      for (RevisionChangeDescriptor item : filteredRevisionChanges) {
        Pair<VirtualFile, String> pair = null;
        // each local change is matched to at most one Upsource change
        for (Iterator<Change> it = changes.iterator(); it.hasNext(); ) {
          Change change = it.next();
          Pair<VirtualFile, String> p = computeUpsourceRootAndFileIdPrefixByChange(vcsRoot,
                                                                                   item,
                                                                                   change);
          // A local change is accepted only if it yields the same pair as earlier matches, so all
          // matched entries of one revision agree on one mapping.
          if (p != null && (result == null || result.equals(p))) {
            pair = p;
            it.remove();
            break;
          }
        }
        LOG.debug("related change=" + pair);
        // An Upsource change without a matching local change makes the whole revision unusable.
        if (pair == null) {
          return null;
        }
        result = pair;
      }
      return result;
    }

    @Nullable
    private Pair<VirtualFile, String> computeUpsourceRootAndFileIdPrefixByChange(@NotNull VirtualFile root,
                                                                                 @NotNull RevisionChangeDescriptor item,
                                                                                 @NotNull Change change) {
      String newFileId = item.getNewFile();
      String oldFileId = item.getOldFile();
      if (item.getDiffType() == RevisionDiffType.REMOVED && oldFileId == null && newFileId != null) {
        oldFileId = newFileId;  //upsource does not set oldFile for remove commit!
        newFileId = null;
      }

      LOG.debug("change_root_path=" + root.getPath());
      ContentRevision afterRevision = change.getAfterRevision();
      String afterRevisionFilePath = afterRevision == null ? null :
                                     FileUtil.toSystemIndependentName(afterRevision.getFile().getPath());
      LOG.debug("change_after_revision_file_path=" + afterRevisionFilePath);
      String afterFilePath = afterRevisionFilePath == null ? null :
                             FileUtil.getRelativePath(root.getPath(), afterRevisionFilePath, '/');
      LOG.debug("change_after_revision_rel_path=" + afterFilePath);

      ContentRevision beforeRevision = change.getBeforeRevision();
      String beforeRevisionFilePath = beforeRevision == null ? null :
                                      FileUtil.toSystemIndependentName(beforeRevision.getFile().getPath());
      LOG.debug("change_before_revision_file_path=" + beforeRevisionFilePath);
      String beforeFilePath = beforeRevisionFilePath == null ? null :
                              FileUtil.getRelativePath(root.getPath(), beforeRevisionFilePath, '/');
      LOG.debug("change_before_revision_rel_path=" + beforeFilePath);

      Pair<VirtualFile, String> pair1 = null;
      if (newFileId != null) {
        pair1 = doComputeUpsourceRootAndFileIdPrefix(root, newFileId, afterFilePath);
        if (pair1 == null) {
          LOG.debug("change_pair1 is null");
          return null;
        }
      }

      Pair<VirtualFile, String> pair2 = null;
      if (oldFileId != null) {
        pair2 = doComputeUpsourceRootAndFileIdPrefix(root, oldFileId, beforeFilePath);
        if (pair2 == null) {
          LOG.debug("change_pair2 is null");
          return null;
        }
      }
      LOG.debug("change_pair1 = " + pair1);
      LOG.debug("change_pair2 = " + pair2);

      // One-sided changes use only the side present: an addition has only the new id, a removal
      // only the old one.
      if (pair1 == null) return pair2;
      if (pair2 == null) return pair1;
      return pair1.equals(pair2) ? pair1 : null;
    }

    /**
     * Computes the pair <upsource_root, file_id_prefix> from the Upsource file id and the path of the same file
     * relative to the local vcs root.
     * If the file id ends with the relative path, the vcs root is used and the rest of the file id becomes the prefix.
     * If the relative path ends with the file id, the upsource root is the sub-folder of the vcs root and the prefix is "/".
     * Otherwise null is returned.
     */
    @Nullable
    private Pair<VirtualFile, String> doComputeUpsourceRootAndFileIdPrefix(@NotNull VirtualFile vcsRoot,
                                                                           @NotNull String fileId,
                                                                           @Nullable String relPath) {
      LOG.debug("doComputeUpsourceRootAndFileIdPrefix: " + fileId + " " + relPath);

      if (relPath == null) {
        return null;
      }

      if (fileId.endsWith(relPath)) {
        return Pair.create(vcsRoot, fileId.substring(0, fileId.length() - relPath.length()));
      }

      if (relPath.endsWith(fileId)) {
        String path = vcsRoot.getPath() + "/" + relPath.substring(0, relPath.length() - fileId.length());
        VirtualFile upsourceRoot = LocalFileSystem.getInstance().findFileByPath(path);
        if (upsourceRoot == null) {
          LOG.debug("cannot find upsource root: " + path);
        }
        return upsourceRoot == null ? null : Pair.create(upsourceRoot, "/");
      }

      return null;
    }

    /**
     * Slice 0 of the progress bar; fills myHistory, which every later step reads.
     */
    private void loadHistory(@NotNull Project project) {
      subTaskStarted("Getting history from VCS", 0);

      // Empty map first so a project without VCS roots ends the scan with the empty-history
      // problem.
      myHistory = Collections.emptyMap();
      Map<VirtualFile, VcsCache> vcsHelpers = VcsCacheManager.getForAllRoots(project);
      if (vcsHelpers.isEmpty()) {
        return;
      }

      myHistory = new HashMap<>();
      Set<Map.Entry<VirtualFile, VcsCache>> entries = vcsHelpers.entrySet();
      double step = 1. / entries.size();
      int i = 0;
      for (Map.Entry<VirtualFile, VcsCache> entry : entries) {
        ProgressManager.checkCanceled();
        publishProgressFraction(step * i);

        VirtualFile vcsRoot = entry.getKey();
        VcsCache cache = entry.getValue();
        try {
          // A distributed VCS loads 300 ids from head, others 30; empty results are not stored.
          int commitsCountForHistory = cache.isDvcs() ? 300 : 30;
          List<String> commits = cache.getVcsSupport().loadRevisionIdsFromHead(null, commitsCountForHistory);
          if (!commits.isEmpty()) {
            myHistory.put(vcsRoot, commits);
          }
        }
        catch (VcsException e) {
          // A failing root is reported and skipped; the remaining roots are still loaded.
          Util.reportErrorNotification(project, "VCS Error", e, LOG);
        }
        ++i;
      }

      publishProgressFraction(1);
    }
  }

  /**
   * Outcome handed from run to applyResults: success carries both maps and a possibly null
   * preferred id with no problem, failure carries empty maps and a problem text.
   */
  private static class MyScanningResult {
    @NotNull  private final Map<String, String> myProjectId2RootUrl;
    @NotNull  private final Map<String, String> myProjectId2FileIdPrefix;
    @Nullable private final String myChosenProject;
    @Nullable private final String myProblem;

    public MyScanningResult(@NotNull Map<String, String> projectId2RootUrl,
                            @NotNull Map<String, String> projectId2FileIdPrefix,
                            @Nullable String chosenProject,
                            @Nullable String problem) {
      myProjectId2RootUrl = projectId2RootUrl;
      myProjectId2FileIdPrefix = projectId2FileIdPrefix;
      myChosenProject = chosenProject;
      myProblem = problem;
    }

    public MyScanningResult(@Nullable String problem) {
      this(Collections.emptyMap(), Collections.emptyMap(), null, problem);
    }
  }

  /**
   * Does nothing for a disposed project; otherwise listeners run on the dispatch thread, matching
   * the thread on which the list is modified.
   */
  private void fireScanningStatusChanged() {
    if (myProject.isDisposed()) return;

    Util.invokeLaterIfNeeded(() -> {
      for (Runnable listener : myScanningListeners) {
        listener.run();
      }
    });
  }
}
