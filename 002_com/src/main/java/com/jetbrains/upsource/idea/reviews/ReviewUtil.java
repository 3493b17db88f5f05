/*
 * Static helpers for creating Upsource reviews from local VCS commits, attaching commits to
 * existing reviews and showing the results in the IDE. Commits read from the local VCS become
 * RevisionInReviewInfo records, whose VCS ids are mapped to server revision ids through the
 * UpsourceConnector before any reviews-client request. Server calls report failures through a
 * NotifyingThrowableConsumer or a LoggingThrowableConsumer, and the helpers then return null or
 * false instead of throwing. Review creation can split commits so that those already on the server
 * go into a server review and the rest into an uncommitted part held by UncommittedReviewsManager.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.LanguageTextField;
import com.intellij.ui.content.Content;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.UpsourceToolWindowFactory;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.FullReviewInfo;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.RevisionDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceReviewsClient;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsPanel;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsUtilKt;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedRevisionsPart;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilKt;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.idea.vcs.VcsCache;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReviewUtil {
  private static final Logger LOG = Logger.getInstance(ReviewUtil.class);

  /**
   * Private so the class is used only through its static methods.
   */
  private ReviewUtil() {
  }

  @NotNull
  public static String suggestReviewTitle(@NotNull String commitMessage) {
    // Only the first line of the message is used, and it is cut to 300 characters; for example, a
    // 450-character first line gives its first 300 characters, and a 120-character one is returned
    // whole.
    String[] lines = StringUtil.splitByLines(commitMessage);
    if (lines.length == 0) {
      return "";
    }
    String firstLine = lines[0];
    final int maxLength = 300;
    String title = firstLine.length() < maxLength ? firstLine : firstLine.substring(0, maxLength);
    return title;
  }

  @NotNull
  public static List<RevisionInReviewInfo> toRevisionsInReviewInfos(@NotNull List<VcsRevisionFullInfo> commits) {
    return ContainerUtil.map(commits, ReviewUtil::toRevisionInReviewInfo);
  }

  @NotNull
  public static RevisionInReviewInfo toRevisionInReviewInfo(@NotNull VcsRevisionFullInfo revisionInfo) {
    // Name and message are made non-null so RevisionInReviewInfo never receives null for them; the
    // commit id, dates and root are read as they are.
    String authorName = StringUtil.notNullize(revisionInfo.getAuthorName());
    String authorEmail = revisionInfo.getFullAuthorString();
    String revisionNumber = revisionInfo.getCommitId();
    long commitTime = revisionInfo.getCommitDate().getTime();
    long authorTime = revisionInfo.getAuthorDate().getTime();
    String revisionMessage = StringUtil.notNullize(revisionInfo.getFullMessage());
    String vcsRootUrl = revisionInfo.getRoot().getUrl();
    return new RevisionInReviewInfo(authorName, authorEmail, vcsRootUrl,
                                    revisionNumber, commitTime, authorTime, revisionMessage);
  }

  @Nullable
  public static Map<VcsRevisionId, Set<String>> getBranches(@NotNull final Project project,
                                                            @NotNull Collection<RevisionInReviewInfo> revisions) {
    // An empty map counts as a failure just like null, so empty input also shows the error dialog
    // and returns null.
    Map<VcsRevisionId, Set<String>> results = doGetBranches(project, revisions);
    if (results == null || results.isEmpty()) {
      // The dialog is deferred through Util.invokeLater rather than shown on the calling thread;
      // the null result is returned at once, without waiting for it.
      Util.invokeLater(() ->
        Messages.showErrorDialog(
          project, UpsourceBundle.message("cannot.compute.branches.for.commits.error"),
          UpsourceBundle.message("creating.upsource.review.title")));
      return null;
    }
    return results;
  }

  @Nullable
  private static Map<VcsRevisionId, Set<String>> doGetBranches(@NotNull final Project project,
                                                               @NotNull Collection<RevisionInReviewInfo> revisions) {
    // All-or-nothing: if any single revision cannot be resolved, the whole lookup returns null
    // rather than a partial map.
    Map<VirtualFile, VcsCache> cacheDatas = VcsCacheManager.getForAllRoots(project);
    VirtualFileManager vfm = VirtualFileManager.getInstance();
    Map<VcsRevisionId, Set<String>> result = new HashMap<>();
    for (RevisionInReviewInfo revision : revisions) {
      VirtualFile vcsRoot = vfm.findFileByUrl(revision.getVcsRootUrl());
      // A root URL that does not resolve to a file, or a root with no cache entry, ends the lookup
      // with null.
      VcsCache data = vcsRoot != null ? cacheDatas.get(vcsRoot) : null;
      if (data == null) return null;
      VcsSupport vcsSupport = data.getVcsSupport();
      Collection<String> branches;
      try {
        // A VCS error is only logged at debug level; callers see a null result, and getBranches
        // turns that into the error dialog.
        branches = vcsSupport.getContainingBranches(revision.getRevisionNumber());
      } catch (VcsException e) {
        LOG.debug(e);
        return null;
      }
      // A commit contained in no branch also fails the whole lookup, so every key in the result
      // maps to at least one branch name.
      if (branches.isEmpty()) return null;
      // Branches are copied into a new HashSet, so duplicate names collapse.
      result.put(revision.getVcsRevisionId(), new HashSet<>(branches));
    }
    return result;
  }

  @Nullable
  public static Review createReviewWithUncommittedPart(@NotNull final Project project,
                                                       @NotNull UpsourceConnector connector,
                                                       @NotNull String projectId,
                                                       @NotNull String reviewTitle,
                                                       @NotNull Collection<RevisionInReviewInfo> revisions,
                                                       boolean isBranchReview,
                                                       @Nullable String upsourceBranchId,
                                                       @NotNull Map<ReviewParticipantRole, ? extends Collection<String>> participants,
                                                       @NotNull Runnable createUncommittedReview) {
    Review review;
    UncommittedReviewsManager urm;
    List<VcsRevisionId> revisionIds = revisions.stream().map(RevisionInReviewInfo::getVcsRevisionId).collect(Collectors.toList());
    UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(project);
    // A server review is attempted only when the revisions cache exists, or when there are no
    // revisions at all; otherwise control falls through to the uncommitted-review callback.
    if (revisionIds.isEmpty() || urc != null) {
      // Only revisions the server already knows go into the server review; with no cache the full
      // list is used as it stands.
      Collection<VcsRevisionId> existingRevisionIds = urc == null ? revisionIds : urc.getRevisionsExistingInUpsource(connector, revisionIds);
      // If none of the given revisions are on the server yet, nothing is created here and the
      // callback below runs instead.
      if (!existingRevisionIds.isEmpty() || revisionIds.isEmpty()) {
        FullReviewInfo fullReviewInfo = createReviewInUpsource(project, connector, projectId, reviewTitle,
                                                               existingRevisionIds, isBranchReview, upsourceBranchId, participants);
        review = fullReviewInfo != null ? LoadedReview.create(fullReviewInfo) : null;
        // Leftover revisions go into an uncommitted part of the new review. Example: 5 revisions
        // with 3 on the server gives a review with those 3, and the other 2 are handed to
        // addRevisionsIfPossible.
        if (review != null &&
            (revisionIds.size() > existingRevisionIds.size()) &&
            (urm = UncommittedReviewsManager.getInstance(project)) != null) {
          UncommittedRevisionsPart part = urm.getOrCreateUncommittedPartOfLoadedReview(review.getId());
          part.addRevisionsIfPossible(
            project,
            revisions.stream().filter(revision -> !existingRevisionIds.contains(revision.getVcsRevisionId())).collect(Collectors.toList()));
        }
        // A failed server creation returns null here without running createUncommittedReview.
        return review;
      }
    }
    createUncommittedReview.run();
    return null;
  }

  @Nullable
  public static FullReviewInfo createReviewInUpsource(@NotNull Project project,
                                                      @NotNull UpsourceConnector connector,
                                                      @NotNull String projectId,
                                                      @NotNull String title,
                                                      @NotNull Collection<VcsRevisionId> vcsRevisionIds,
                                                      boolean branchReview,
                                                      @Nullable String branch,
                                                      @NotNull Map<ReviewParticipantRole, ? extends Collection<String>> participants) {
    // At least one revision is required: the review is created from these ids, and a branch review
    // reads the first one.
    if (vcsRevisionIds.isEmpty()) {
      throw new IllegalArgumentException();
    }
    List<String> revisionIds = new ArrayList<>(vcsRevisionIds.size());
    for (VcsRevisionId vcsRevisionId : vcsRevisionIds) {
      // Every id must map to a server revision; the first that does not stops the whole call with
      // an error notification, and no request is sent.
      String revisionId = connector.computeUpsourceRevisionId(projectId, vcsRevisionId);
      if (revisionId == null) {
        Util.reportNotification(
          project, "Upsource Request Error",
          UpsourceBundle.message("cannot.find.commit.in.upsource", vcsRevisionId.getCommitId()),
          NotificationType.ERROR);
        return null;
      }
      revisionIds.add(revisionId);
    }
    NotifyingThrowableConsumer errorConsumer = new NotifyingThrowableConsumer(project, LOG);
    UpsourceReviewsClient reviewsClient = connector.getClient().getReviewsClient();
    ReviewDescriptor reviewDescriptor;
    if (branchReview) {
      // For a branch review the branch is checked against, or picked from, the branches containing
      // the first revision; a null result means a notification was already shown.
      branch = computeBranchToReview(project, connector, projectId, revisionIds.get(0), branch);
      if (branch == null) return null;
    }
    // A branch passed without branchReview also leads to a branch review when the connector
    // supports them; otherwise the call falls back to a review over the listed revisions and only
    // logs the reason.
    if (branch != null && connector.supportsBranchReviews()) {
      reviewDescriptor = reviewsClient.createBranchReview(projectId, title, branch, errorConsumer);
    }
    else {
      if (branch != null) {
        LOG.info("Cannot create branch review: not supported");
      }
      reviewDescriptor = reviewsClient.createReviewInUpsource(projectId, title, revisionIds, errorConsumer);
    }
    // A null descriptor means the client already sent its error to errorConsumer.
    if (reviewDescriptor == null) {
      return null;
    }
    // Participants are added one by one after the review is created, then the details are reloaded
    String reviewId = reviewDescriptor.getReviewId();
    if (!participants.isEmpty()) {
      for (Map.Entry<ReviewParticipantRole, ? extends Collection<String>> entry : participants.entrySet()) {
        ReviewParticipantRole role = entry.getKey();
        Collection<String> userIds = entry.getValue();
        // Entries for the AUTHOR role are skipped; only the other roles are added here.
        if (role == ReviewParticipantRole.AUTHOR) {
          continue;
        }
        for (String userId : userIds) {
          // Each addParticipant failure goes to errorConsumer without stopping the loop, so the
          // remaining users are still added.
          reviewsClient.addParticipant(projectId, reviewId, userId, role, errorConsumer);
        }
      }
      // The reload is only needed when participants changed; with no participants the descriptor
      // returned by creation is used directly.
      reviewDescriptor = reviewsClient.loadReviewDetails(projectId, reviewId, errorConsumer);
    }
    return reviewDescriptor == null ? null : reviewDescriptor.getFullInfo();
  }

  @Nullable
  private static String computeBranchToReview(@NotNull Project project,
                                              @NotNull UpsourceConnector connector,
                                              @NotNull String projectId,
                                              @NotNull String revisionId,
                                              @Nullable String branch) {
    // Asks the server which branches contain the revision; the result is the checked requested
    // branch, or the first branch in the server's list when none was requested.
    List<String> upsourceBranches = connector.getClient().getRevisionsClient()
      .loadRevisionBranches(projectId, revisionId, new NotifyingThrowableConsumer(project, LOG));
    // No containing branch means no branch review can be made, so the user is told and null is
    // returned.
    if (upsourceBranches.isEmpty()) {
      Util.reportNotification(
        project, "Upsource Request Error",
        UpsourceBundle.message("cannot.commit.draft.branch.review.error", revisionId),
        NotificationType.ERROR);
      return null;
    }
    // A requested branch must be one of the branches that contain the revision; otherwise an error
    // naming both is shown.
    if (branch != null && !upsourceBranches.contains(branch)) {
      Util.reportNotification(
        project, "Upsource Request Error",
        UpsourceBundle.message("cannot.commit.draft.branch.review.error1", revisionId, branch),
        NotificationType.ERROR);
      return null;
    }
    return branch == null ? upsourceBranches.get(0) : branch;
  }

  /**
   * Removes from 'revisionIds' the revisions that are already attached to some review
   * and returns a map with these revisions mapped to their review ids
   */
  @NotNull
  public static Map<VcsRevisionId, String> excludeRevisionsAttachedToSomeReview(@NotNull UpsourceConnector connector,
                                                                                @NotNull String projectId,
                                                                                @NotNull List<VcsRevisionId> revisionIds) {
    // One server lookup is made per revision, and the list is changed in place, so the caller must
    // pass a modifiable list.
    Map<VcsRevisionId, String> excludedRevision2ReviewId = new HashMap<>();

    Iterator<VcsRevisionId> it = revisionIds.iterator();
    while (it.hasNext()) {
      VcsRevisionId revisionId = it.next();
      ReviewDescriptor reviewDescriptor = getReviewDescriptorForRevision(connector, projectId, revisionId);
      if (reviewDescriptor != null) {
        excludedRevision2ReviewId.put(revisionId, reviewDescriptor.getReviewId());
        // Removing through the iterator keeps the loop valid while the list shrinks.
        it.remove();
      }
    }
    return excludedRevision2ReviewId;
  }

  public static void reportExcludedRevisionsErrorIfNecessary(@NotNull Project project, @NotNull String prefix,
                                                             @NotNull Map<VcsRevisionId, String> excludedRevision2ReviewId) {
    // Nothing is shown when no revision was excluded.
    if (excludedRevision2ReviewId.isEmpty()) {
      return;
    }
    // oneLine stays true only while a single entry has been added, since the separator branch
    // below is what clears it.
    boolean oneLine = true;
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<VcsRevisionId, String> entry : excludedRevision2ReviewId.entrySet()) {
      final VcsRevisionId revisionId = entry.getKey();
      final String reviewId = entry.getValue();
      if (builder.length() > 0) {
        builder.append("<br>");
        oneLine = false;
      }
      builder.append(UpsourceBundle.message(
        "revision.already.attached.to.review.error",
        UpsourceRevisionsUtil.INSTANCE.shortenRevisionId(revisionId.getCommitId()), reviewId));
    }
    // One entry gives prefix, one break, entry; two or more give prefix, a blank line, then
    // entries separated by single breaks, in the map's iteration order.
    String message = "<html>" + prefix + (oneLine ? "<br>" : "<br><br>") + builder.toString() + "</html>";
    Util.reportNotification(project, "Upsource Request Error", message, NotificationType.ERROR);
  }

  public static void showReviewNotification(@NotNull Project project,
                                            @NotNull String message,
                                            @NotNull NotificationType type,
                                            @Nullable NotificationListener listener) {
    // The notification goes to a tool-window group bound to the "Reviews" tool window, with an
    // empty title so only the message shows.
    NotificationGroup group = NotificationGroup.toolWindowGroup("Upsource Review Notification", "Reviews", true);
    Notification notification = group.createNotification("", message, type, listener);
    notification.notify(project);
  }

  public static void showReviewDetailsTab(@NotNull Project project, @NotNull Review review,
                                          boolean focusContent, @Nullable Consumer<ReviewDetailsPanel> consumer) {
    // With no Upsource tool window nothing happens, and the consumer is never called.
    ToolWindow toolWindow = UpsourceToolWindowFactory.getToolWindow(project);
    if (toolWindow == null) {
      return;
    }

    // The tab is opened or found only inside the activation callback, so the consumer receives the
    // panel after the window has been activated.
    toolWindow.activate(() -> {
      ReviewDetailsPanel reviewDetailsPanel = ReviewDetailsUtilKt.openOrFindReviewDetailsTab(project, review);

      if (consumer != null) {
        consumer.consume(reviewDetailsPanel);
      }
    }, focusContent);
  }

  public static void showMyReviews(@NotNull Project project) {
    ToolWindow toolWindow = UpsourceToolWindowFactory.getToolWindow(project);
    if (toolWindow != null) {
      // Selects the review panel content and switches its search to the predefined ASSIGNED query.
      UtilKt.activateAndSelectContent(
        toolWindow,
        UpsourceReviewToolWindowPanel.class,
        (Content targetContent) -> {
          // A null content is ignored, so the search query is left unchanged.
          if (targetContent != null) {
            UpsourceReviewToolWindowPanel panel = (UpsourceReviewToolWindowPanel) targetContent.getComponent();
            panel.getUpsourceReviewsPanel().setSearchQuery(ReviewPredefinedFilter.ASSIGNED.getQuery());
          }
          // The callback is a Kotlin function, so it must return Unit.
          return Unit.INSTANCE;
        }
      );
    }
  }

  @Nullable
  public static Map<VcsRevisionId, VcsRevisionFullInfo> loadChangeListsFromVcs(@NotNull Project project,
                                                                               @NotNull Collection<VcsRevisionId> revisionIds) {
    Map<VirtualFile, VcsCache> vcsCaches = VcsCacheManager.getForAllRoots(project);
    // Null means the project has no VCS roots, while an empty map means roots exist but none of
    // the revisions were found locally.
    if (vcsCaches.isEmpty()) return null;
    Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> map = VcsCacheManager.findRevisionsLocally(revisionIds, vcsCaches);
    if (map.isEmpty()) return Collections.emptyMap();
    Map<VcsRevisionId, VcsRevisionFullInfo> result = new HashMap<>();
    for (Map.Entry<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> entry : map.entrySet()) {
      // The VcsSupport half of each pair is dropped; only the commit info is kept, under the same
      // revision id.
      result.put(entry.getKey(), entry.getValue().getFirst());
    }
    return result;
  }

  public static boolean addNewRevisionsToUpsourceReview(@NotNull Project project,
                                                        @NotNull UpsourceConnector connector,
                                                        @NotNull String projectId,
                                                        @NotNull String reviewId,
                                                        @NotNull List<VcsRevisionId> vcsRevisionIds) {
    // convert VCS revision ids to the Upsource revision ids of the project
    List<String> revisionIds = new ArrayList<>(vcsRevisionIds.size());
    for (VcsRevisionId vcsRevisionId: vcsRevisionIds) {
      // All ids are converted before any request, so one unknown commit aborts the call with a
      // notification and returns false.
      String revisionId = connector.computeUpsourceRevisionId(projectId, vcsRevisionId);
      if (revisionId == null) {
        Util.reportNotification(project, "Upsource Request Error", UpsourceBundle
                                  .message("cannot.find.commit.in.upsource", vcsRevisionId.getCommitId()),
                                NotificationType.ERROR);
        return false;
      }
      revisionIds.add(revisionId);
    }
    UpsourceReviewsClient client = connector.getClient().getReviewsClient();
    NotifyingThrowableConsumer errorConsumer = new NotifyingThrowableConsumer(project, LOG);
    // Revisions are added in a single request, and any failure is reported through errorConsumer.
    boolean result = client.addRevisionsToReview(projectId, reviewId, revisionIds, errorConsumer);
    if (result) {
      ReviewUtil.showReviewNotification(project,
                                        UpsourceBundle.message("add.revision.to.review.success", reviewId), NotificationType.INFORMATION,
                                        new NotificationListener.Adapter() {
                                          @Override
                                          protected void hyperlinkActivated(@NotNull Notification notification,
                                                                            @NotNull HyperlinkEvent e) {
                                            // The link in the success notification loads the
                                            // review again and opens its details tab with focus.
                                            ReviewUtil.loadReviewAndShowDetails(project, projectId, reviewId, true, null);
                                          }
                                        });
    }
    return result;
  }

  public static void loadReviewAndShowDetails(@NotNull Project project, @NotNull String projectId,
                                              @NotNull String reviewId,
                                              boolean focusContent, @Nullable Consumer<ReviewDetailsPanel> consumer) {
    // Loading runs through the handler, and the tab is opened only when it supplies a non-null
    // review.
    LoadedReviewOperationsHandler.loadReview(project, projectId, reviewId,
                                             review -> {
                                               if (review != null) {
                                                 showReviewDetailsTab(project, review, focusContent, consumer);
                                               }
                                             },
                                             true);
  }

  public static void createReviewOrAttachToExistingOne(@NotNull final Project project, @Nullable String reviewId,
                                                       @NotNull List<VcsRevisionFullInfo> commits,
                                                       boolean branchReview, @Nullable String upsourceBranchId) {
    // A non-empty id means attach; the id is trimmed first, so an all-space id becomes empty and
    // is then dropped by addRevisionsToExistingReview.
    if (reviewId != null && !reviewId.isEmpty()) {
      addRevisionsToExistingReview(project, reviewId.trim(), commits);
    }
    else {
      List<RevisionInReviewInfo> revisions = toRevisionsInReviewInfos(commits);
      // The title comes from the first commit, so commits must not be empty on this path.
      String firstRevisionMessage = commits.get(0).getFullMessage();
      String title = suggestReviewTitle(firstRevisionMessage);
      if (title.isEmpty()) {
        title = UpsourceBundle.message("untitled");
      }
      // Copied into an effectively final variable so the lambda below can capture it.
      String finalTitle = title;
      // The connector arrives through a callback; when it is null, no review is created.
      AuthManager.getUpsourceConnector(project, connector -> {
                    if (connector != null) {
                      CreateReviewUtilKt.createUpsourceReview(
                          project, connector, finalTitle,
                          revisions, branchReview, upsourceBranchId);
                    }
                  }, true);
    }
  }

  public static void addRevisionsToExistingReview(@NotNull Project project,
                                                  @NotNull String reviewId, @NotNull List<VcsRevisionFullInfo> commits) {
    // Each precondition failure is only logged at debug level and returns without telling the
    // user.
    if (reviewId.isEmpty()) {
      LOG.debug("reviewId is empty");
      return;
    }
    UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    if (urm == null) {
      LOG.debug("URM null");
      return;
    }
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    String projectId = settings == null ? null : settings.getProjectId();
    if (projectId == null || projectId.isEmpty()) {
      LOG.debug("projectId is " + projectId);
      return;
    }

    List<UncommittedReview> reviews = urm.getReviews();
    // A local uncommitted review with the same id takes precedence; the server is asked only when
    // none matches.
    UncommittedReview uncommittedReview = ContainerUtil.find(reviews, review -> review.getId().equals(reviewId));
    List<RevisionInReviewInfo> revisionInReviewInfos = toRevisionsInReviewInfos(commits);
    if (uncommittedReview != null) {
      uncommittedReview.getOperationsHandler().addNewRevisionsToReview(project, revisionInReviewInfos, null);
    }
    else {
      LoadedReviewOperationsHandler.loadReview(project, projectId, reviewId, review -> {
        if (review != null) {
          // Server reviews may not allow changing their revisions, and in that case an error
          // notification is shown instead.
          if (review.getOperationsHandler().supportEditingRevisions()) {
            review.getOperationsHandler().addNewRevisionsToReview(project, revisionInReviewInfos, null);
          } else {
            Util.reportNotification(project, "Upsource Request Error",
                                    UpsourceBundle.message("unsupported.adding.revision.to.review.error", review.getId()),
                                    NotificationType.ERROR);
          }
        }
      }, true);
    }
  }

  @Nullable
  public static LoadedReview loadUpsourceReview(@NotNull Project project, @NotNull UpsourceConnector connector,
                                                @NotNull String projectId, @NotNull String reviewId) {
      // Synchronous server call; errors are reported to the user and give null.
      ReviewDescriptor descriptor = connector.getClient().getReviewsClient().loadReviewDetails(
        projectId, reviewId, new NotifyingThrowableConsumer(project, LOG));
        FullReviewInfo fullReviewInfo = descriptor == null ? null : descriptor.getFullInfo();
    return fullReviewInfo != null ? LoadedReview.create(fullReviewInfo) : null;
  }

  @NotNull
  public static Set<String> computeCurrentUserIds(@NotNull Map<ReviewParticipantRole, List<FullUserInfo>> participants) {
    Set<String> result = new HashSet<>();
    for (List<FullUserInfo> list : participants.values()) {
      for (FullUserInfo userInfo : list) {
        // Only users flagged as the current user are kept; the set collapses the same id appearing
        // under several roles.
        if (userInfo.isMe()) {
          result.add(userInfo.getUserId());
        }
      }
    }
    return result;
  }
  
  @Nullable
  public static ReviewDescriptor getReviewDescriptorForRevision(@NotNull UpsourceConnector connector,
                                                                @NotNull String projectId, @NotNull VcsRevisionId revisionId) {
    // A VCS id the server cannot map gives null, the same as a revision with no review.
    String upsourceRevisionId = connector.computeUpsourceRevisionId(projectId, revisionId);
    return upsourceRevisionId == null ? null : getReviewDescriptorForRevision(connector, projectId, upsourceRevisionId);
  }

  @Nullable
  public static ReviewDescriptor getReviewDescriptorForRevision(@NotNull UpsourceConnector connector,
                                                                @NotNull String projectId,
                                                                @NotNull RevisionDescriptor revisionDescriptor) {
    List<ReviewDescriptor> descriptors =
      connector.getClient().getReviewsClient()
        .loadReviewsForRevisions(projectId, Collections.singletonList(revisionDescriptor.getId()), new LoggingThrowableConsumer(LOG));
    // A list, even an empty one, is trusted; only a null list falls back to the descriptor's own
    // review data.
    if (descriptors == null) { // reviews for revisions could not be loaded, fall back to the revision's own review
      return revisionDescriptor.getReviewDescriptor();
    }
    // When several reviews are returned, only the first is used.
    return descriptors.isEmpty() ? null : descriptors.iterator().next();
  }

  @Nullable
  public static ReviewDescriptor getReviewDescriptorForRevision(@NotNull UpsourceConnector connector,
                                                                @NotNull String projectId, @NotNull String upsourceRevisionId) {
    List<ReviewDescriptor> descriptors =
      connector.getClient().getReviewsClient()
        .loadReviewsForRevisions(projectId, Collections.singletonList(upsourceRevisionId), new LoggingThrowableConsumer(LOG));
    // This fallback costs a second request, for the revision info, and gives null if that request
    // fails as well.
    if (descriptors == null) { // reviews for revisions could not be loaded, fall back to the revision info
      RevisionDescriptor revisionDescriptor =
        connector.getClient().getRevisionsClient().loadRevisionInfo(projectId, upsourceRevisionId, new LoggingThrowableConsumer(LOG));
      return revisionDescriptor != null ? revisionDescriptor.getReviewDescriptor() : null;
    }
    return descriptors.isEmpty() ? null : descriptors.iterator().next();
  }

  @Nullable
  public static String buildMissingRevisionsErrorMessage(@NotNull List<String> missingRevisions) {
    if (missingRevisions.isEmpty()) {
      return null;
    }
    final String revisionsStr;
    // At most three revisions are listed; for example, five missing ids "a".."e" give "a, b, c,
    // ..." after the bundled message.
    if (missingRevisions.size() <= 3) {
      revisionsStr = StringUtil.join(missingRevisions, ", ");
    }
    else {
      revisionsStr = StringUtil.join(missingRevisions.subList(0, 3), ", ") + ", ...";
    }
    return UpsourceBundle.message("cannot.load.local.revisions.error") + ' ' + revisionsStr;
  }

  @NotNull
  public static EditorTextField createReviewIdTextField(@NotNull Project project,
                                                        @Nullable final Consumer<Editor> consumer) {
    // A field with review-id completion is used when IdeaApiConnectorImpl provides one; otherwise
    // a plain-text field is built.
    EditorTextField reviewIdField =
      IdeaApiConnectorImpl.getInstance().createReviewIdFieldWithCompletion(
        project, consumer);
    if (reviewIdField != null) {
      return reviewIdField;
    }

    return new LanguageTextField(PlainTextLanguage.INSTANCE, project, "", true) {

      @Override
      protected EditorEx createEditor() {
        EditorEx editor = super.createEditor();
        if (consumer != null) {
          // The consumer is deferred through Util.invokeLater, so it runs after createEditor has
          // returned the editor.
          Util.invokeLater(() -> consumer.consume(editor));
        }
        return editor;
      }
    };
  }

  public static void collectAllChanges(@NotNull final Collection<Change> changes,
                                       @NotNull final Collection<VcsRevisionFullInfo> revisions) {
    for (VcsRevisionFullInfo revision : revisions) {
      Collection<Change> revisionChanges = revision.getChanges();
      // Revisions with no change list are skipped; all changes are appended to the caller's
      // collection, which decides whether duplicates are kept.
      if (revisionChanges == null) continue;
      changes.addAll(revisionChanges);
    }
  }
}
