/*
 * Hooks into the IDE commit dialog so that a new commit ends up in an Upsource review: it is added
 * to an existing review, used to create a new review, or, after an amend, swapped in for the
 * replaced commit inside an uncommitted review. Before the commit, beforeCheckin records the head
 * and its parent for each VCS root whose head belongs to such a review. For a new review it also
 * checks that a connection exists and fixes the title. After the commit, checkinSuccessful runs
 * handleCheckinSuccessful off the dispatch thread. That method saves the default-option flag,
 * handles the amend case, then finds the new commits by matching the latest revision of a selected
 * file against the commit message and file set, and passes them on in a later event-loop task. The
 * after-checkin panel drives the mutable fields through the package-private setters.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.CommonBundle;
import com.intellij.dvcs.repo.Repository;
import com.intellij.dvcs.repo.VcsRepositoryManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.vcsUtil.VcsUtil;
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedRevisionsPart;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.StatisticsUtil;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.VcsCache;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one commit dialog; the fields set by the panel before the commit are read
 * again after it succeeds, so they carry the user's choices across the whole checkin.
 */
class UpsourceCheckinHandler extends CheckinHandler {
  private static final Logger LOG = Logger.getInstance(UpsourceCheckinHandler.class);

  @NotNull
  private final CheckinProjectPanel myPanel;
  /**
   * Whether the commit should be attached to a review at all; starts from the persisted project
   * setting and can be changed by the panel.
   */
  private boolean myReviewWithUpsource;
  /**
   * Written back to the project settings in handleCheckinSuccessful, so the checkbox default
   * survives to the next commit.
   */
  private boolean myChooseOptionByDefault;
  @Nullable
  private String myReviewId;
  @Nullable
  private String myUpsourceBranchId;
  private boolean myBranchReview;
  @NotNull
  private volatile Map<VirtualFile, List<VcsRevisionId>> myRoot2LastCommits = Collections.emptyMap();
  /**
   * Set only when beforeCheckin takes the new-review path; if it stays null, no review is created
   * after the commit.
   */
  private String myReviewTitle;

  UpsourceCheckinHandler(@NotNull CheckinProjectPanel panel) {
    myPanel = panel;

    // Both flags start from the same persisted value, so the option is preselected only when the
    // user last chose it.
    myReviewWithUpsource = myChooseOptionByDefault = UpsourceProjectSettings.getNotNullState(panel.getProject()).isChooseReviewCommitOptionByDefault();
  }

  @Override
  @Nullable
  public RefreshableOnComponent getAfterCheckinConfigurationPanel(Disposable parentDisposable) {
    // Returning null shows no Upsource section in the dialog when the integration is not available
    // for the project.
    return !Util.isUpsourceIntegrationAvailable(myPanel.getProject()) ? null : new UpsourceReviewAfterCheckinConfigurationPanel(myPanel.getProject(), this);
  }

  @Override
  public ReturnResult beforeCheckin() {
    // The pre-amend head must be captured now, because after the commit the head has already been
    // replaced and the old id can no longer be read from history.
    if (isAmend()) {
      UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(myPanel.getProject());
      if (urm != null && urm.hasChanges()) {
        // A one-element array lets the anonymous task report cancellation back to this method.
        final boolean[] canceled = {false};
        ProgressManager.getInstance().run(new Task.Modal(myPanel.getProject(), UpsourceBundle.message("title"), true) {
          @Override
          public void onCancel() {
            canceled[0] = true;
          }

          @Override
          public void run(@NotNull ProgressIndicator indicator) {
            indicator.setIndeterminate(true);
            indicator.setText("Searching for review to add new commits into");
            myRoot2LastCommits = getLastCommitHashesUsedInDrafts();
          }
        });
        // Cancelling the search also cancels the whole commit, so no amend happens without the
        // snapshot.
        if (canceled[0]) {
          return ReturnResult.CANCEL;
        }
      }
    }

    // Only creating a new review needs a live connection here; adding to an existing review id
    // skips this check.
    if (myReviewWithUpsource && getReviewId().isEmpty()) {
      AuthManager authManager = AuthManager.getInstance(myPanel.getProject());
      // A missing AuthManager counts as not connected, and so does a false result from the
      // non-null test.
      boolean connected = authManager == null ? false : authManager.compute(Objects::nonNull);
      if (!connected) {
        Messages.showErrorDialog(myPanel.getProject(),
                                 UpsourceBundle.message("upsource.not.connected.in.modal.dialog.error"),
                                 CommonBundle.getErrorTitle());
        return ReturnResult.CANCEL;
      }
      // The title is taken from the message before the commit; it also acts as the flag that a new
      // review is wanted.
      myReviewTitle = ReviewUtil.suggestReviewTitle(myPanel.getCommitMessage());
    }
    return ReturnResult.COMMIT;
  }

  @NotNull
  private Map<VirtualFile, List<VcsRevisionId>> getLastCommitHashesUsedInDrafts() {
    Project project = myPanel.getProject();
    Map<VirtualFile, List<VcsRevisionId>> map = new HashMap<VirtualFile, List<VcsRevisionId>>();
    UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    if (urm == null) return map;

    for (Map.Entry<VirtualFile, VcsCache> entry : VcsCacheManager.getForAllRoots(project).entrySet()) {
      VirtualFile vcsRoot = entry.getKey();
      VcsCache vcsCache = entry.getValue();
      // Two ids from head give the head and its parent; roots with fewer are skipped because an
      // amend cannot be checked without a parent.
      List<VcsRevisionId> ids = vcsCache.getVcsRevisionIdsFromHead(null, 2);
      if (ids.size() > 1) {
        VcsRevisionId lastCommitId = ids.get(0);
        // A root is recorded only if its head is a revision of a loaded review's uncommitted part
        // or of an uncommitted review, so the map stays empty for ordinary commits.
        if (urm.findLoadedReviewIdByUncommittedRevision(lastCommitId) != null
            || urm.findUncommittedReviewByRevision(lastCommitId) != null) {
          map.put(vcsRoot, ids);
        }
      }
    }
    return map;
  }

  @Override
  public void checkinSuccessful() {
    final Project project = myPanel.getProject();
    // On the dispatch thread the VCS queries run as a background task; any other thread runs them
    // directly.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("post.process.new.commits.progress"), new SimpleTask() {
        @Override
        public void run() {
          handleCheckinSuccessful(project);
        }
      });
    }
    else {
      handleCheckinSuccessful(project);
    }
  }

  private void handleCheckinSuccessful(Project project) {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    if (settings != null) {
      UpsourceProjectSettings.MyState state = settings.getState();
      // The checkbox choice is saved even if no review is made, before any early return below.
      state.setChooseReviewCommitOptionByDefault(myChooseOptionByDefault);
      settings.loadState(state);
    }

    if (isAmend()) {
      // A non-null id means the amended commit already replaced a revision in a review, so no
      // further review work is done. If the user also asked for a review, they get an error
      // notification instead.
      String reviewId = updateReviewAfterAmending();
      if (reviewId != null) {
        if (myReviewWithUpsource) {
          Util.reportNotification(
            project,
            "Upsource Request Error",
            UpsourceBundle.message("new.commit.already.attached.to.review.error", reviewId),
            NotificationType.ERROR
          );
        }
        return;
      }
    }

    if (!myReviewWithUpsource) {
      return;
    }

    // An empty list means no commit could be matched to the dialog's message and files; nothing is
    // sent in that case.
    final List<VcsRevisionFullInfo> commits = getCommitsDetails();
    if (commits.isEmpty()) {
      return;
    }

    // Runs later on the event loop; the commit list was computed here on the current thread and is
    // captured by the lambda.
    Util.invokeLater(() -> {
      StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.REVIEW_FROM_COMMIT_DIALOG, ProgressMode.BACKGROUND);

      String reviewId = getReviewId();
      if (!reviewId.isEmpty()) {
        ReviewUtil.addRevisionsToExistingReview(project, reviewId, commits);
      } else if (myReviewTitle != null) {
        // The connector arrives through a callback and may be null, in which case nothing is
        // created.
        AuthManager.getUpsourceConnector(project, result -> {
          UpsourceConnector connector = result;
          if (connector != null) {
            CreateReviewUtilKt.createUpsourceReview(project, connector, myReviewTitle, ReviewUtil.toRevisionsInReviewInfos(commits),
                    myBranchReview, myUpsourceBranchId);
          }
        }, true);
      } else {
        LOG.debug("myCreateReviewHandler is null");
      }
    });
  }

  @Nullable
  private String updateReviewAfterAmending() {
    // An empty snapshot means no head belonged to a review before the commit, so there is nothing
    // to update.
    if (myRoot2LastCommits.isEmpty()) {
      return null;
    }

    Map<VirtualFile, List<VcsRevisionFullInfo>> commitsDetailsMap = getCommitsDetailsMap();
    for (Map.Entry<VirtualFile, List<VcsRevisionFullInfo>> entry : commitsDetailsMap.entrySet()) {
      VirtualFile vcsRoot = entry.getKey();
      List<VcsRevisionFullInfo> commits = entry.getValue();
      // Each root gets at most one located commit, so every list has one element. The first root
      // in map iteration order therefore decides the result, and the other roots are not examined.
      if (commits.size() == 1) {
        return updateReviewAfterAmending(vcsRoot, commits.get(0));
      }
    }
    return null;
  }

  private String updateReviewAfterAmending(@NotNull VirtualFile vcsRoot, @NotNull VcsRevisionFullInfo commitDetails) {
    VcsCache vcsCache = VcsCacheManager.getForFile(myPanel.getProject(), vcsRoot);
    if (vcsCache == null) return null;

    List<VcsRevisionId> lastCommitIds = vcsCache.getVcsRevisionIdsFromHead(null, 2);
    VcsRevisionId commitId = commitDetails.getVcsRevisionId();
    // The located commit must be the current head and must have a parent to compare against.
    if (lastCommitIds.size() < 2 || !lastCommitIds.get(0).equals(commitId)) {
      return null;
    }

    VcsRevisionId prevCommitId = lastCommitIds.get(1);
    List<VcsRevisionId> lastCommitsBeforeCheckin = myRoot2LastCommits.get(vcsRoot);
    // Worked example: snapshot [A, P] and current [A2, P] pass, because the head changed and the
    // parent is kept. A plain commit on top gives [B, A], whose parent differs from P, so null is
    // returned.
    if (lastCommitsBeforeCheckin != null && lastCommitsBeforeCheckin.size() >= 2) {
      VcsRevisionId lastCommitBeforeCheckin = lastCommitsBeforeCheckin.get(0);
      VcsRevisionId prevCommitBeforeCheckin = lastCommitsBeforeCheckin.get(1);
      // an amend replaces the head commit but keeps its parent
      if (lastCommitBeforeCheckin.equals(commitId) || !prevCommitBeforeCheckin.equals(prevCommitId)) {
        return null;
      }
      return doUpdateReviewAfterAmending(commitDetails, lastCommitBeforeCheckin);
    }

    return null;
  }

  @Nullable
  private String doUpdateReviewAfterAmending(@NotNull VcsRevisionFullInfo commitDetails, @NotNull VcsRevisionId lastCommitIdBeforeCheckin) {
    RevisionInReviewInfo newRevisionInfo = ReviewUtil.toRevisionInReviewInfo(commitDetails);
    UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(myPanel.getProject());
    if (urm == null) return null;

    UncommittedReview review = urm.findUncommittedReviewByRevision(lastCommitIdBeforeCheckin);
    if (review != null) {
      UncommittedRevisionsPart part = review.getUncommittedRevisionsPart();
      boolean changeTitle = false;
      List<RevisionInReviewInfo> oldRevisions = part.getRevisions();
      // The title follows the new commit message only when the review had exactly one revision and
      // its title equalled that revision's message, i.e. the title was never edited by hand.
      if (oldRevisions.size() == 1) {
        RevisionInReviewInfo info = oldRevisions.get(0);
        changeTitle = review.getTitle().equals(info.getCommitMessage());
      }

      if (part.replaceRevision(lastCommitIdBeforeCheckin, newRevisionInfo)) {
        String newTitle = newRevisionInfo.getCommitMessage();
        if (changeTitle && !newTitle.isEmpty()) {
          review.setTitle(newTitle);
        }
      }
      // The id is returned even if replaceRevision reports false, which still stops new-review
      // creation.
      return review.getId();
    }

    String loadedReviewId = urm.findLoadedReviewIdByUncommittedRevision(lastCommitIdBeforeCheckin);
    UncommittedRevisionsPart part = loadedReviewId != null ? urm.getUncommittedPartOfLoadedReview(loadedReviewId) : null;
    if (part != null) {
      part.replaceRevision(lastCommitIdBeforeCheckin, newRevisionInfo);
      return loadedReviewId;
    }

    return null;
  }

  @NotNull
  private List<VcsRevisionFullInfo> getCommitsDetails() {
    // Flattens the per-root lists into one list of commits, in map iteration order.
    return ContainerUtil.concat(getCommitsDetailsMap().values());
  }

  @NotNull
  private Map<VirtualFile, List<VcsRevisionFullInfo>> getCommitsDetailsMap() {
    Project project = myPanel.getProject();
    Map<VirtualFile, Set<FilePath>> root2Files = buildRoot2FilesMap();
    Map<VirtualFile, VcsCache> cacheDatas = VcsCacheManager.getForAllRoots(project);
    // Without any VCS cache no commit can be located.
    if (cacheDatas.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<VirtualFile, List<VcsRevisionFullInfo>> map = new HashMap<VirtualFile, List<VcsRevisionFullInfo>>();
    for (Map.Entry<VirtualFile, Set<FilePath>> entry : root2Files.entrySet()) {
      VirtualFile root = entry.getKey();
      Set<FilePath> files = entry.getValue();

      VcsCache cache = cacheDatas.get(root);
      if (cache != null) {
        // The history cache is cleared so the commit just made is visible to the lookup below.
        cache.clearHistoryCache();
        // Only one file from the set is used to find the latest revision; validateAndLoadDetails
        // then checks that this revision covers the whole set.
        VcsRevisionFullInfo revisionInfo = cache.getLatestVcsRevision(files.iterator().next().getIOFile());
        LOG.debug("latest commit: " + (revisionInfo == null ? null : revisionInfo.getCommitId()));
        if (revisionInfo != null) {
          VcsRevisionFullInfo revisionFullInfo = validateAndLoadDetails(project, cache, revisionInfo, files);
          if (revisionFullInfo != null) {
            map.computeIfAbsent(root, k -> new ArrayList<>()).add(revisionFullInfo);
          }
        }
      }
    }

    return map;
  }

  /**
   * Both messages are trimmed and split into lines, so surrounding whitespace and the kind of line
   * separator do not affect the comparison.
   */
  private static boolean areLinesEqual(@NotNull String message1, @NotNull String message2) {
    return Arrays.equals(StringUtil.splitByLines(message1.trim()), StringUtil.splitByLines(message2.trim()));
  }

  @Nullable
  private VcsRevisionFullInfo validateAndLoadDetails(@NotNull Project project,
                                                     @NotNull VcsCache cache,
                                                     @NotNull VcsRevisionFullInfo revisionInfo,
                                                     @NotNull Set<FilePath> files) {
    // Accepts the revision only when its message matches the dialog's message and its changed
    // files include every selected file. For example, selection {a, b} matches a commit touching
    // {a, b, c} but not one touching only {a}.
    String message = revisionInfo.getFullMessage();
    if (areLinesEqual(message, myPanel.getCommitMessage().trim())) {
      VcsRevisionFullInfo revisionFullInfo = null;
      try {
        revisionFullInfo = cache.getVcsRevisionFullInfo(revisionInfo.getCommitId());
      }
      catch (VcsException e) {
        // A VCS failure is shown to the user and leaves the result null, so this root contributes
        // no commit.
        Util.reportErrorNotification(project, "VCS Error", e, LOG);
      }
      if (revisionFullInfo != null) {
        Set<FilePath> filesInCommit = ContainerUtil.map2Set(Objects.requireNonNull(revisionFullInfo.getChanges()), ChangesUtil::getFilePath);
        if (filesInCommit.containsAll(files)) {
          return revisionFullInfo;
        }
        LOG.debug("changes don't match: " + ContainerUtil.intersection(filesInCommit, files));
      }
      else {
        LOG.debug("cannot get commit details: " + revisionInfo.getCommitId());
      }
    }
    else {
      LOG.debug("messages are different:\n" + message + "\n\n" + myPanel.getCommitMessage());
    }
    return null;
  }

  private boolean isAmend() {
    // An amend can be detected only when the panel is the standard commit dialog; other panels are
    // always treated as plain commits.
    return myPanel instanceof CommitChangeListDialog && IdeaApiConnectorImpl.getInstance().isAmend((CommitChangeListDialog)myPanel);
  }

  @NotNull
  Map<VirtualFile, Set<FilePath>> buildRoot2FilesMap() {
    Map<VirtualFile, Set<FilePath>> map = new HashMap<VirtualFile, Set<FilePath>>();
    ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(myPanel.getProject());
    for (Change change : myPanel.getSelectedChanges()) {
      FilePath filePath = ChangesUtil.getFilePath(change);

      // for directories, look the root up through the parent path first
      VirtualFile root = null;
      if (filePath.isDirectory()) {
        FilePath parentPath = filePath.getParentPath();
        if (parentPath != null) {
          root = vcsManager.getVcsRootFor(parentPath);
        }
      }
      if (root == null) {
        root = vcsManager.getVcsRootFor(filePath);
      }
      if (root != null) {
        map.computeIfAbsent(root, k -> new HashSet<>()).add(filePath);
      }
      else {
        LOG.debug("Cannot find VCS root for file " + filePath.getPath());
      }
    }

    // Directories are removed, and a root is kept only if at least one file remains for it.
    Map<VirtualFile, Set<FilePath>> filteredMap = new HashMap<>();
    for (Map.Entry<VirtualFile, Set<FilePath>> entry : map.entrySet()) {
      List<FilePath> filteredValue = ContainerUtil.filter(entry.getValue(), filePath -> !filePath.isDirectory());
      if (!filteredValue.isEmpty()) {
        filteredMap.put(entry.getKey(), new HashSet<FilePath>(filteredValue));
      }
    }

    // Example: if only directories were selected, the filtered map is empty and the unfiltered map
    // is returned, so directory-only commits can still be matched. When some root has files, roots
    // holding only directories are dropped.
    return filteredMap.isEmpty() ? map : filteredMap;
  }

  void loadSuggestedReview(@NotNull Consumer<String> consumer) {
    Collection<VirtualFile> virtualFiles = myPanel.getVirtualFiles();
    // Each early return leaves the consumer uncalled, so callers must not wait on it.
    if (virtualFiles.isEmpty()) return;
    Project project = myPanel.getProject();
    UncommittedReviewsManager uncommittedReviewsManager = UncommittedReviewsManager.getInstance(project);
    if (uncommittedReviewsManager == null) return;
    // The repository is found from the first selected file only and used for all files.
    VirtualFile parent = ChangesUtil.findValidParentAccurately(VcsUtil.getFilePath(virtualFiles.iterator().next()));
    if (parent == null) return;
    Repository repository = VcsRepositoryManager.getInstance(project).getRepositoryForFileQuick(parent);
    if (repository == null) return;
    String currentRevision = repository.getCurrentRevision();
    if (currentRevision == null) return;
    VirtualFile root = repository.getRoot();
    // Paths are made relative to the repository root by removing its prefix, e.g. root /r and file
    // /r/src/A.java give /src/A.java.
    List<String> files = virtualFiles.stream().map(file -> StringUtil.trimStart(file.getPath(), root.getPath())).collect(Collectors.toList());
    uncommittedReviewsManager.findSuggestedReview(files, currentRevision, consumer);
  }

  void setReviewWithUpsource(boolean reviewWithUpsource) {
    myReviewWithUpsource = reviewWithUpsource;
  }

  public void setReviewId(@Nullable String reviewId) {
    myReviewId = reviewId;
  }

  boolean isReviewWithUpsource() {
    return myReviewWithUpsource;
  }

  @NotNull
  public String getReviewId() {
    // Null becomes empty and whitespace is trimmed, so a blank id is treated as a request for a
    // new review.
    final String id = myReviewId == null ? "" : myReviewId.trim();
    return id;
  }

  void setUpsourceBranchId(@Nullable String upsourceBranchId) {
    myUpsourceBranchId = upsourceBranchId;
  }

  @Nullable
  String getUpsourceBranchId() {
    return myUpsourceBranchId;
  }

  void setBranchReview(boolean branchReview) {
    myBranchReview = branchReview;
  }

  public boolean isBranchReview() {
    return myBranchReview;
  }

  void setChooseOptionByDefault(boolean value) {
    myChooseOptionByDefault = value;
  }

  boolean isChooseOptionByDefault() {
    return myChooseOptionByDefault;
  }
}
