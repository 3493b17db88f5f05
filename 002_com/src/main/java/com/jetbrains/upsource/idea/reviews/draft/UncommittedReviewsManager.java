/*
 * Keeps draft reviews that do not yet exist on the Upsource server, plus draft sets of revisions
 * waiting to be added to reviews that already exist there, and uploads both when commit is called.
 * The two collections have separate locks; code that needs both always takes the reviews lock
 * first, then the parts lock. commit runs on the dispatch thread, copies both collections, obtains
 * a connector, and uploads on a pooled thread. Only the items that succeeded are then removed, and
 * notification is handed to Util.invokeLater. Listeners attached to each draft forward changes to
 * per-review Runnable listeners, and removing revisions from a part starts another commit.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.FullReviewInfo;
import com.jetbrains.upsource.idea.client.ReviewState;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionData;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager;
import com.jetbrains.upsource.idea.reviews.LoadedReview;
import com.jetbrains.upsource.idea.reviews.ReviewUtil;
import com.jetbrains.upsource.idea.reviews.RevisionInReviewInfo;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply onReviewsAddedOrRemoved and may override the listener attach and detach hooks
 * and the persistence methods.
 */
public abstract class UncommittedReviewsManager {
  /**
   * Child element of the persisted root that holds one "review" element per draft review.
   */
  private static final String REVIEWS_TAG = "reviews";
  /**
   * Child element of the persisted root that holds one "review-part" element per server review
   * with pending revisions.
   */
  private static final String UNCOMMITTED_REVIEW_PARTS = "uncommitted-review-parts";

  /**
   * Carries the server review id on each "review-part" element so readExternal can rebuild the map
   * key.
   */
  protected static final String REVIEW_ID_ATTRIBUTE = "review-id";

  @NotNull
  protected final Project myProject;
  @NotNull
  protected final Object myReviewsLock = new Object();
  @NotNull
  protected List<UncommittedReview> myReviews = new ArrayList<>();

  @NotNull
  protected final Object myUncommittedPartsOfLoadedReviewsLock = new Object();
  @NotNull
  protected Map<String, UncommittedRevisionsPart> myUncommittedPartsOfLoadedReviews = new HashMap<>();

  /**
   * Set when commit is called during a running upload, so that exactly one more run follows it.
   */
  private boolean myOneMoreCommittingScheduled;
  /**
   * True from the start of a commit until its runAfter callback runs.
   */
  private boolean myInCommittingNow;

  /**
   * Per-review change callbacks, guarded by synchronizing on this map itself rather than on either
   * lock above.
   */
  private final Map<String, List<Runnable>> myReviewListeners = new HashMap<>();

  protected UncommittedReviewsManager(@NotNull Project project) {
    myProject = project;
  }

  protected abstract void onReviewsAddedOrRemoved();

  /**
   * The review id is not used here; every add or remove reaches the same subclass hook.
   */
  protected void fireReviewAddedOrRemoved(@NotNull String reviewId) {
    onReviewsAddedOrRemoved();
  }

  /**
   * Calls coalesce: if three calls arrive while one upload is in flight, the first sets the flag
   * and the others find it already set, so exactly one extra commit runs after the current one
   * ends.
   */
  protected void commit() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (myInCommittingNow) {
      myOneMoreCommittingScheduled = true;
    } else {
      myInCommittingNow = true;

      // runAfter clears the in-progress flag before rerunning, otherwise the recursive commit
      // would only reschedule itself.
      doCommit(() -> {
        myInCommittingNow = false;

        if (myOneMoreCommittingScheduled) {
          myOneMoreCommittingScheduled = false;
          commit();
        }
      });
    }
  }

  /**
   * Takes snapshots under both locks, so the network work runs without holding either lock. Every
   * exit path must call runAfter: an empty state, a missing project id, or a null connector. If it
   * did not, myInCommittingNow would stay true and all later commits would only set the scheduled
   * flag.
   */
  private void doCommit(@NotNull Runnable runAfter) {
    final List<UncommittedReview> reviewsToCommit;
    final Map<String, UncommittedRevisionsPart> partsToCommit;

    synchronized (myReviewsLock) {
      synchronized (myUncommittedPartsOfLoadedReviewsLock) {
        if (myReviews.isEmpty() && myUncommittedPartsOfLoadedReviews.isEmpty()) {
          runAfter.run();
          return;
        }

        reviewsToCommit = new ArrayList<>(myReviews);
        partsToCommit = new HashMap<>(myUncommittedPartsOfLoadedReviews);
      }
    }

    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    String projectId = settings != null ? settings.getProjectId() : null;
    if (projectId == null || projectId.length() == 0) {
      runAfter.run();
      return;
    }

    AuthManager.getUpsourceConnector(myProject, given -> {
      if (given == null) {
        runAfter.run();
      } else Util.executeOnPooledThread(() -> doCommit(given, projectId, reviewsToCommit, partsToCommit, runAfter));
    }, false);
  }

  /**
   * Runs on a pooled thread. All drafts are uploaded first, then all parts, and only then are the
   * live collections changed. Items added to the collections while this ran stay, because removal
   * goes by committed id and committed revision. For example, if drafts 1 and 2 were uploaded and
   * only 1 succeeded, draft 2 stays for the next commit.
   */
  private void doCommit(@NotNull UpsourceConnector connector, @NotNull String projectId,
                        @NotNull List<UncommittedReview> reviewsToCommit, @NotNull Map<String, UncommittedRevisionsPart> partsToCommit,
                        @NotNull Runnable runAfter) {
    Set<String> committedReviews = new HashSet<>();

    try {
      Map<String, List<VcsRevisionId>> committedParts = new HashMap<>();

      for (UncommittedReview review : reviewsToCommit) {
        if (doCommitReview(connector, projectId, review)) {
          committedReviews.add(review.getId());
        }
      }

      for (Map.Entry<String, UncommittedRevisionsPart> entry : partsToCommit.entrySet()) {
        String reviewId = entry.getKey();
        UncommittedRevisionsPart part = entry.getValue();
        Collection<VcsRevisionId> committedRevisions = doCommitRevisionsPart(connector, projectId, reviewId, part);
        if (!committedRevisions.isEmpty()) {
          List<VcsRevisionId> list = committedParts.computeIfAbsent(reviewId, k -> new ArrayList<>());
          list.addAll(committedRevisions);
        }
      }

      // Removes by id instead of by object, because the live list may have changed since the
      // snapshot was taken.
      if (!committedReviews.isEmpty()) {
        synchronized (myReviewsLock) {
          myReviews.removeIf(review -> committedReviews.contains(review.getId()));
        }
      }

      if (!committedParts.isEmpty()) {
        synchronized (myUncommittedPartsOfLoadedReviewsLock) {
          for (Map.Entry<String, List<VcsRevisionId>> entry : committedParts.entrySet()) {
            String reviewId = entry.getKey();
            List<VcsRevisionId> committedRevisions = entry.getValue();
            // The part is fetched from the live map, and the keys returned by
            // doCommitRevisionsPart (the part's own revision ids) are removed from it. A part left
            // empty is dropped from the map.
            UncommittedRevisionsPart part = myUncommittedPartsOfLoadedReviews.get(reviewId);
            part.removeRevisions(committedRevisions);
            if (part.getRevisions().isEmpty()) {
              myUncommittedPartsOfLoadedReviews.remove(reviewId);
            }
          }
        }
      }
    } finally {
      // Scheduled in finally so that even after an exception the events fire and runAfter clears
      // the in-progress flag.
      Util.invokeLater(() -> {
        committedReviews.forEach(this::fireReviewAddedOrRemoved);
        runAfter.run();
      });
    }
  }

  /**
   * Returns true when the draft may be discarded: either the review was created, or every revision
   * already belongs to some review (that error is reported). Returns false, so the draft is kept
   * for a later commit, when revisions cannot be resolved or found on the server or when creation
   * fails.
   */
  private boolean doCommitReview(@NotNull UpsourceConnector connector, @NotNull String projectId, @NotNull UncommittedReview review) {
    Map<VcsRevisionId, VcsRevisionId> revisions = resolveRevisionsAndFindInUpsource(connector, review.getUncommittedRevisionsPart(), true);
    if (revisions == null) return false;

    // A mutable copy of the resolved ids. It is passed to excludeRevisionsAttachedToSomeReview and
    // tested for emptiness afterwards, so what remains in it is what gets sent to the server.
    ArrayList<VcsRevisionId> revisionIds = new ArrayList<>(revisions.values());
    Map<VcsRevisionId, String> excludedRevisionId2ReviewId = ReviewUtil.excludeRevisionsAttachedToSomeReview(connector, projectId, revisionIds);

    if (revisionIds.isEmpty()) {
      ReviewUtil.reportExcludedRevisionsErrorIfNecessary(
        myProject, UpsourceBundle.message("cannot.commit.review.error", review.getId()), excludedRevisionId2ReviewId);
      return true;
    }

    // Uses the draft's title, branch flag and participants with the remaining revision ids; a null
    // result keeps the draft.
    FullReviewInfo reviewInfo = ReviewUtil.createReviewInUpsource(
      myProject, connector, projectId, review.getTitle(), revisionIds, review.isBranchReview(), null,
      review.getParticipants());

    if (reviewInfo == null) {
      return false;
    }
    // The server-assigned id, used for the discussions and the notification below; it is not the
    // draft's own getId value.
    final String reviewId = reviewInfo.getReviewDescriptor().getReviewId();

    ReviewUtil.reportExcludedRevisionsErrorIfNecessary(
      myProject, UpsourceBundle.message("cannot.commit.review.error", review.getId()), excludedRevisionId2ReviewId);

    // Draft discussions are re-created on the new review. Their results are not checked, so the
    // draft is discarded even if one of them fails.
    List<UncommittedDiscussionData> discussions = review.getDiscussions();
    for (UncommittedDiscussionData discussion : discussions) {
      UncommittedDiscussionsManager.commitDiscussion(myProject, connector, projectId, reviewId, discussion,
                                                     connector.getClient().getDiscussionsClient().createAnchor());
    }

    // The notification's hyperlink opens the review details tab; if LoadedReview.create returns
    // null, clicking does nothing.
    ReviewUtil.showReviewNotification(
      myProject, UpsourceBundle.message("review.created", reviewId), NotificationType.INFORMATION, new NotificationListener.Adapter() {
      @Override
      protected void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
        final LoadedReview loadedReview = LoadedReview.create(reviewInfo);
        if (loadedReview != null) {
          ReviewUtil.showReviewDetailsTab(myProject, loadedReview, true, null);
        }
      }
    }
    );

    return true;
  }

  /**
   * Returns the part's own revision ids that may be removed from it; an empty set keeps the whole
   * part. With findAll false, a partial match is enough. Example: the part holds A and B, and only
   * A resolves to A' on the server. If A' is free and adding succeeds, {A} is returned and B stays
   * for a later commit.
   */
  @NotNull
  private Set<VcsRevisionId> doCommitRevisionsPart(@NotNull UpsourceConnector connector, @NotNull String projectId, @NotNull String reviewId,
                                                   @NotNull UncommittedRevisionsPart part) {
    Map<VcsRevisionId, VcsRevisionId> revisions = resolveRevisionsAndFindInUpsource(connector, part, false);

    // An empty review id gives nothing to add to, so the part is left untouched.
    if (revisions == null || reviewId.isEmpty()) {
      return Collections.emptySet();
    }

    ArrayList<VcsRevisionId> freeRevisionIds = new ArrayList<>(revisions.values());
    Map<VcsRevisionId, String> excludedRevisionId2ReviewId = ReviewUtil.excludeRevisionsAttachedToSomeReview(connector, projectId, freeRevisionIds);

    // Every found revision is already in some review. The error is reported and the revisions are
    // treated as handled, so they leave the part.
    if (freeRevisionIds.isEmpty()) {
      ReviewUtil.reportExcludedRevisionsErrorIfNecessary(
        myProject, UpsourceBundle.message("cannot.add.revisions.to.review.error"), excludedRevisionId2ReviewId);
      return revisions.keySet();
    }

    // Only when the server accepts the revisions are the excluded-revision errors reported and the
    // ids returned; a failure returns an empty set.
    if (ReviewUtil.addNewRevisionsToUpsourceReview(myProject, connector, projectId, reviewId, freeRevisionIds)) {
      ReviewUtil.reportExcludedRevisionsErrorIfNecessary(
        myProject, UpsourceBundle.message("cannot.add.revisions.to.review.error"), excludedRevisionId2ReviewId);
      return revisions.keySet();
    }

    return Collections.emptySet();
  }

  /**
   * Maps each revision id stored in the part (key) to its resolved VCS revision id (value).
   * Callers send the values to the server and use the keys to remove entries from the part. Null
   * means there is nothing to upload.
   */
  @Nullable
  private Map<VcsRevisionId, VcsRevisionId> resolveRevisionsAndFindInUpsource(@NotNull UpsourceConnector connector,
                                                                              @NotNull UncommittedRevisionsPart part, boolean findAll) {
    UncommittedRevisionsPart.MyChangesInfo changesInfo = part.loadChangeLists(myProject);
    if (changesInfo == null) return null;

    Map<VcsRevisionId, VcsRevisionFullInfo> changeListMap = changesInfo.getRevisionId2Info();
    List<RevisionInReviewInfo> unresolvedRevisions = changesInfo.getUnresolvedRevisions();

    if (changeListMap.isEmpty() || findAll && !unresolvedRevisions.isEmpty()) {
      // nothing resolved, or some revisions are unresolved while all of them are required
      return null;
    }

    // Without the revisions cache the server cannot be checked, so nothing is uploaded.
    UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(myProject);
    if (urc == null) return null;

    Map<VcsRevisionId, VcsRevisionId> resolvedRevisionsMap = new HashMap<>();
    for (Map.Entry<VcsRevisionId, VcsRevisionFullInfo> entry : changeListMap.entrySet()) {
      resolvedRevisionsMap.put(entry.getKey(), entry.getValue().getVcsRevisionId());
    }

    Collection<VcsRevisionId> resolvedRevisionsIds = resolvedRevisionsMap.values();

    // All-or-nothing mode for new reviews: if any resolved id is not on the server, the whole
    // draft waits.
    if (findAll) {
      return urc.revisionsExistInUpsource(connector, resolvedRevisionsIds)
             ? resolvedRevisionsMap
             : null;
    } else {
      // Partial mode for existing reviews keeps only the revisions the server already knows.
      Set<VcsRevisionId> foundInUpsource = new HashSet<>(urc.getRevisionsExistingInUpsource(connector, resolvedRevisionsIds));
      if (foundInUpsource.size() > 0) {
        // Removing through the values view deletes whole map entries. resolvedRevisionsIds is a
        // view of the same map, so it reflects the removal on the next line.
        resolvedRevisionsMap.values().removeIf(vcsRevisionId -> !foundInUpsource.contains(vcsRevisionId));
        return resolvedRevisionsIds.isEmpty() ? null : resolvedRevisionsMap;
      }
      return null;
    }
  }

  /**
   * One manager per Upsource project id, held by the service. A project with no settings passes a
   * null id to getManager.
   */
  @Nullable
  public static UncommittedReviewsManager getInstance(@NotNull Project project) {
    GhostReviewsManagerService service = GhostReviewsManagerService.getInstance(project);
    if (service == null) return null;
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    String projectId = settings != null ? settings.getProjectId() : null;
    return service.getManager(projectId);
  }

  /**
   * Takes both locks in the same order as doCommit, so the answer covers one consistent moment.
   */
  public boolean hasChanges() {
    synchronized (myReviewsLock) {
      synchronized (myUncommittedPartsOfLoadedReviewsLock) {
        return !myReviews.isEmpty() || !myUncommittedPartsOfLoadedReviews.isEmpty();
      }
    }
  }

  /**
   * Returns a copy of the list, so callers can iterate without the lock; the review objects
   * themselves are shared.
   */
  @NotNull
  public List<UncommittedReview> getReviews() {
    synchronized (myReviewsLock) {
      return new ArrayList<>(myReviews);
    }
  }

  @Nullable
  public UncommittedRevisionsPart getUncommittedPartOfLoadedReview(@NotNull String reviewId) {
    synchronized (myUncommittedPartsOfLoadedReviewsLock) {
      return myUncommittedPartsOfLoadedReviews.get(reviewId);
    }
  }

  @NotNull
  public Map<String, UncommittedRevisionsPart> getUncommittedPartsOfLoadedReviews() {
    synchronized (myUncommittedPartsOfLoadedReviewsLock) {
      return new HashMap<>(myUncommittedPartsOfLoadedReviews);
    }
  }

  /**
   * Each part is emptied as well as dropped, so code still holding a part obtained earlier sees it
   * empty.
   */
  public void removeAllPartsOfLoadedReviews() {
    synchronized (myUncommittedPartsOfLoadedReviewsLock) {
      myUncommittedPartsOfLoadedReviews.values().forEach(UncommittedRevisionsPart::removeAllRevisions);
      myUncommittedPartsOfLoadedReviews.clear();
    }
  }

  @NotNull
  public UncommittedRevisionsPart getOrCreateUncommittedPartOfLoadedReview(@NotNull String reviewId) {
    synchronized (myUncommittedPartsOfLoadedReviewsLock) {
      // computeIfAbsent under the lock yields one part per review id, with its listener attached
      // once, at creation.
      return myUncommittedPartsOfLoadedReviews.computeIfAbsent(reviewId, this::createUncommittedRevisionsPart);
    }
  }

  @NotNull
  private UncommittedRevisionsPart createUncommittedRevisionsPart(@NotNull String reviewId) {
    UncommittedRevisionsPart part = new UncommittedRevisionsPart();
    attachListenerToPart(reviewId, part);
    return part;
  }

  protected void attachListenerToPart(@NotNull String reviewId, @NotNull UncommittedRevisionsPart part) {
    part.addListener(new MyUncommittedReviewPartListener(reviewId));
  }

  /**
   * One more than the largest existing int id, and at least 1. For example, drafts with ids 1 and
   * 4 give 5, and no drafts give 1.
   */
  private int getNextDraftIntId() {
    int result = 1;
    for (UncommittedReview review : myReviews) {
      result = Math.max(result, review.getIntId() + 1);
    }
    return result;
  }


  /**
   * Builds a draft but does not register it. The caller must pass it to addReview for listeners,
   * commit and persistence to include it.
   */
  @NotNull
  public UncommittedReview createReview(@NotNull String title, boolean branchReview, @NotNull Collection<RevisionInReviewInfo> infos,
                                        @NotNull Map<VcsRevisionId, Set<String>> branches) {
    UncommittedReview review = new UncommittedReview(getNextDraftIntId(), ReviewState.OPEN, title, branchReview);
    review.getUncommittedRevisionsPart().addRevisions(infos, branches, false);
    return review;
  }

  /**
   * Unlike removeReview, events fire for each review while the reviews lock is still held, and
   * listeners are detached before each removal.
   */
  public void removeAllReviews() {
    synchronized (myReviewsLock) {
      for (Iterator<UncommittedReview> it = myReviews.iterator(); it.hasNext(); ) {
        UncommittedReview review = it.next();
        removeListenersFromReview(review);
        fireReviewAddedOrRemoved(review.getId());
        it.remove();
      }
    }
  }

  /**
   * Only the first review with the id is removed, and the event fires after the lock is released.
   */
  public boolean removeReview(@NotNull String id) {
    boolean result = false;

    synchronized (myReviewsLock) {
      for (Iterator<UncommittedReview> it = myReviews.iterator(); it.hasNext(); ) {
        UncommittedReview review = it.next();
        if (id.equals(review.getId())) {
          it.remove();
          removeListenersFromReview(review);
          result = true;
          break;
        }
      }
    }

    if (result) {
      fireReviewAddedOrRemoved(id);
    }

    return result;
  }

  @Nullable
  public UncommittedReview findReview(@NotNull String id) {
    synchronized (myReviewsLock) {
      for (UncommittedReview review : myReviews) {
        if (id.equals(review.getId())) {
          return review;
        }
      }

      return null;
    }
  }

  /**
   * Removes one MyReviewListener and one MyUncommittedReviewPartListener, matching the one of each
   * that attachListenerToReview adds. Other listeners on the review or part stay.
   */
  private void removeListenersFromReview(@NotNull UncommittedReview review) {
    Collection<Runnable> listeners = review.getListeners();
    for (Runnable listener : listeners) {
      if (listener instanceof MyReviewListener) {
        review.removeListener(listener);
        break;
      }
    }

    UncommittedRevisionsPart part = review.getUncommittedRevisionsPart();
    removeListenersFromUncommittedPart(part);
  }

  protected void removeListenersFromUncommittedPart(@NotNull UncommittedRevisionsPart part) {
    Collection<UncommittedRevisionsInReviewListener> listeners = part.getListeners();
    for (UncommittedRevisionsInReviewListener listener : listeners) {
      if (listener instanceof MyUncommittedReviewPartListener) {
        part.removeListener(listener);
        break;
      }
    }
  }

  /**
   * Sources and locks are parameters so other collections can be written in the same layout. Each
   * section is written under its own lock, never both at once, so the two sections may reflect
   * slightly different moments.
   */
  protected void writeExternal(@NotNull Element element,
                               @NotNull Object reviewsLock, @NotNull List<UncommittedReview> reviewsSource,
                               @NotNull Object partsLock, @NotNull Map<String, UncommittedRevisionsPart> partsSource) {
    synchronized (reviewsLock) {
      Element reviewsElement = new Element(REVIEWS_TAG);
      for (UncommittedReview review : reviewsSource) {
        Element reviewElement = new Element("review");
        review.writeExternal(reviewElement);
        reviewsElement.addContent(reviewElement);
      }

      element.addContent(reviewsElement);
    }

    synchronized (partsLock) {
      Element uncommittedReviewPartsElement = new Element(UNCOMMITTED_REVIEW_PARTS);
      for (Map.Entry<String, UncommittedRevisionsPart> entry : partsSource.entrySet()) {
        String reviewId = entry.getKey();
        UncommittedRevisionsPart part = entry.getValue();
        Element partElement = new Element("review-part");
        partElement.setAttribute(REVIEW_ID_ATTRIBUTE, reviewId);
        part.writeExternal(partElement);
        uncommittedReviewPartsElement.addContent(partElement);
      }

      element.addContent(uncommittedReviewPartsElement);
    }
  }

  /**
   * Appends to the targets without clearing them and takes no locks. Listeners are attached only
   * when the target is this manager's own collection, checked by identity. Parts with a missing or
   * empty review id, or with no revisions after reading, are skipped.
   */
  protected void readExternal(@NotNull Element element, @NotNull List<UncommittedReview> reviewsTarget, @NotNull Map<String, UncommittedRevisionsPart> partsTarget) {
    Element reviewsElement = element.getChild(REVIEWS_TAG);
    if (reviewsElement != null) {
      for (Element reviewElement : reviewsElement.getChildren()) {
        UncommittedReview review = UncommittedReview.readExternal(reviewElement);
        if (review != null) {
          if (reviewsTarget == myReviews) {
            attachListenerToReview(review);
          }

          reviewsTarget.add(review);
        }
      }
    }

    Element uncommittedReviewPartsElement = element.getChild(UNCOMMITTED_REVIEW_PARTS);
    if (uncommittedReviewPartsElement != null) {
      for (Element partElement : uncommittedReviewPartsElement.getChildren()) {
        String reviewId = partElement.getAttributeValue(REVIEW_ID_ATTRIBUTE);
        if (reviewId != null && !reviewId.isEmpty()) {
          UncommittedRevisionsPart part = new UncommittedRevisionsPart();
          if (partsTarget == myUncommittedPartsOfLoadedReviews) {
            attachListenerToPart(reviewId, part);
          }

          part.readExternal(partElement);
          if (!part.getRevisions().isEmpty()) {
            partsTarget.put(reviewId, part);
          }
        }
      }
    }
  }

  /**
   * Persists this manager's own collections under their own locks.
   */
  protected void writeExternal(@NotNull Element element) {
    writeExternal(element, myReviewsLock, myReviews, myUncommittedPartsOfLoadedReviewsLock, myUncommittedPartsOfLoadedReviews);
  }

  protected void readExternal(@NotNull Element element) {
    readExternal(element, myReviews, myUncommittedPartsOfLoadedReviews);
  }

  /**
   * Listeners are attached inside the lock before the review becomes visible, and the event fires
   * after the lock is released.
   */
  public void addReview(@NotNull UncommittedReview review) {
    synchronized (myReviewsLock) {
      attachListenerToReview(review);
      myReviews.add(review);
    }

    fireReviewAddedOrRemoved(review.getId());
  }

  protected void attachListenerToReview(@NotNull UncommittedReview review) {
    review.getUncommittedRevisionsPart().addListener(new UncommittedReviewsManager.MyUncommittedReviewPartListener(review.getId()));
    review.addListener(new UncommittedReviewsManager.MyReviewListener(review.getId()));
  }

  /**
   * Duplicates are allowed: registering the same Runnable twice makes it run twice, and each
   * disposal removes one occurrence.
   */
  public void addReviewListener(@NotNull String reviewId, @NotNull Runnable listener, @Nullable Disposable disposable) {
    synchronized (myReviewListeners) {
      List<Runnable> list = myReviewListeners.computeIfAbsent(reviewId, k -> new ArrayList<>());
      list.add(listener);

      if (disposable != null) {
        Disposer.register(disposable, () -> removeReviewListener(reviewId, listener));
      }
    }
  }

  /**
   * Drops a review's entry once its list is empty, so the map does not keep ids with no listeners.
   */
  private void removeReviewListener(@NotNull String reviewId, @NotNull Runnable listener) {
    synchronized (myReviewListeners) {
      List<Runnable> list = myReviewListeners.get(reviewId);
      if (list == null) return;
      list.remove(listener);
      if (list.isEmpty()) {
        myReviewListeners.remove(reviewId);
      }
    }
  }

  /**
   * Copies the list under the lock and runs the callbacks outside it, so a callback may add or
   * remove listeners safely. Callbacks run on the caller's thread.
   */
  public void fireReviewChanged(@NotNull String reviewId) {
    List<Runnable> listeners = Collections.emptyList();

    synchronized (myReviewListeners) {
      List<Runnable> list = myReviewListeners.get(reviewId);
      if (list != null) {
        listeners = new ArrayList<>(list);
      }
    }

    listeners.forEach(Runnable::run);
  }

  /**
   * Returns the first draft, in list order, whose revisions include the given VCS revision id;
   * null if none does.
   */
  @Nullable
  public UncommittedReview findUncommittedReviewByRevision(@NotNull VcsRevisionId revisionId) {
    for (UncommittedReview review : getReviews()) {
      for (RevisionInReviewInfo revisionInReviewInfo : review.getUncommittedRevisionsPart().getRevisions()) {
        if (revisionInReviewInfo.getVcsRevisionId().equals(revisionId)) {
          return review;
        }
      }
    }

    return null;
  }

  /**
   * Iterates a HashMap copy, so when several parts contain the revision, which review id is
   * returned is not defined.
   */
  @Nullable
  public String findLoadedReviewIdByUncommittedRevision(@NotNull VcsRevisionId revisionId) {
    Map<String, UncommittedRevisionsPart> parts = getUncommittedPartsOfLoadedReviews();

    for (Map.Entry<String, UncommittedRevisionsPart> entry : parts.entrySet()) {
      String reviewId = entry.getKey();
      UncommittedRevisionsPart revisionsPart = entry.getValue();
      for (RevisionInReviewInfo revisionInReviewInfo : revisionsPart.getRevisions()) {
        if (revisionInReviewInfo.getVcsRevisionId().equals(revisionId)) {
          return reviewId;
        }
      }
    }

    return null;
  }

  /**
   * The consumer is called on a pooled thread with whatever the server suggests. It is never
   * called when there is no connector, the server does not support review ghosts, or there is no
   * project id.
   */
  public void findSuggestedReview(@NotNull List<String> files, @NotNull String currentRevisionId, @NotNull Consumer<String> consumer) {
    AuthManager.getUpsourceConnector(myProject, given -> {
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
      String projectId = settings != null ? settings.getProjectId() : null;
      if (given == null || !given.supportsReviewGhosts() || projectId == null) {
        return;
      }

      Util.executeOnPooledThread(() -> {
        String reviewId = given.getClient().getReviewsClient().getSuggestedReviewForGhosts(projectId, currentRevisionId, files);
        consumer.accept(reviewId);
      });
    }, false);
  }


  /**
   * Attached to each registered draft; forwards its changes to the per-review listeners.
   */
  private class MyReviewListener implements Runnable {
    @NotNull
    private final String myReviewId;

    public MyReviewListener(@NotNull String reviewId) {
      myReviewId = reviewId;
    }

    @Override
    public void run() {
      fireReviewChanged(myReviewId);
    }
  }

  /**
   * Forwards changes to a draft or loaded-review part to the per-review listeners.
   */
  private class MyUncommittedReviewPartListener implements UncommittedRevisionsInReviewListener {
    @NotNull
    private final String myReviewId;

    public MyUncommittedReviewPartListener(@NotNull String reviewId) {
      myReviewId = reviewId;
    }

    @Override
    public void revisionsAdded() {
      fireReviewChanged(myReviewId);
    }

    @Override
    public void revisionsRemoved() {
      fireReviewChanged(myReviewId);
      // Removing revisions also starts an upload. Because commit asserts the dispatch thread,
      // revisions must be removed on that thread.
      commit();
    }

    @Override
    public void revisionReplaced() {
      fireReviewChanged(myReviewId);
    }
  }
}
