/*
 * Keeps draft reviews, and the uncommitted revisions attached to existing reviews, in step with
 * the server's review ghosts. It holds two copies of that state: the editable working copy from
 * the base class (myReviews, myUncommittedPartsOfLoadedReviews) and a last-synced copy
 * (mySyncedReviews, mySyncedUncommittedParts). Persisted state is read into the synced copy,
 * checked against the server's ghost revisions, and then copied into the working copy. After that,
 * every change event queues a per-review updater that sends the working state to the server. On
 * success the synced copy takes that state; on failure the working copy is rolled back to the
 * synced one and any open details tab for that review is reopened.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.util.Consumer;
import com.intellij.util.containers.HashMap;
import com.jetbrains.upsource.idea.UpsourceToolWindowFactory;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.ReviewGhostData;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.RevisionMetaInfo;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.reviews.Review;
import com.jetbrains.upsource.idea.reviews.RevisionInReviewInfo;
import com.jetbrains.upsource.idea.reviews.UpsourceReviewManagerListener;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsUtilKt;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.util.CommentMessageStringHash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Two locks guard working state and two guard synced state; wherever both kinds are held at once,
 * the working-state lock is taken first.
 */
public class GhostReviewsManager extends UncommittedReviewsManager {
    private final static Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.reviews.draft.GhostReviewsManager");
    @NotNull private final GhostReviewsManagerService myService;
    @NotNull private final String myProjectId;
    /**
     * One updater per review id, created the first time that review requests an update; entries
     * are never removed.
     */
    @NotNull private final Map<String, SimpleUpdaterWithoutParams> myUpdaters;

    private final Object mySyncedReviewsLock = new Object();
    private final List<UncommittedReview> mySyncedReviews = new ArrayList<>();
    private final Object mySyncedUncommittedPartsLock = new Object();
    private final Map<String, UncommittedRevisionsPart> mySyncedUncommittedParts = new HashMap<>();
    /**
     * Starts true so that change events fired during construction and the first load do not push
     * anything to the server; the load's final step clears it.
     */
    private boolean myIsGhostsUpdatingSuppressed = true;
    // set when the server doesn't support review ghosts, so drafts are persisted locally as is
    private boolean myIsLegacy = false;

    /**
     * readExternal fills only the synced copy; the working copy stays empty until
     * loadGhostsAdjustState has finished its asynchronous work.
     */
    public GhostReviewsManager(@NotNull GhostReviewsManagerService service, @NotNull Project project, @NotNull String projectId, @Nullable Element element) {
        super(project);
        myService = service;
        myProjectId = projectId;
        myUpdaters = new HashMap<>();
        if (element != null) readExternal(element);
        loadGhostsAdjustState();
    }

    /**
     * Reconciles the synced copy with the server's ghosts, if the server supports them, and then
     * rebuilds the working copy from it.
     */
    protected void loadGhostsAdjustState() {
        // Final step of every path: replaces the working copy with fresh copies of the synced
        // state, so later edits never change the synced objects.
        Runnable runAfter = () -> {
            synchronized (myReviewsLock) {
                synchronized (mySyncedReviewsLock) {
                    myReviews.clear();
                    mySyncedReviews.forEach(review -> {
                        UncommittedReview copy = copyGhostReview(review);
                        attachListenerToReview(copy);
                        myReviews.add(copy);
                    });
                    onReviewsAddedOrRemoved();
                }
            }
            synchronized (myUncommittedPartsOfLoadedReviewsLock) {
                synchronized (mySyncedUncommittedPartsLock) {
                    // Each old part fires a change before it is removed, so listeners drop it. The
                    // base-class method is called directly so that no server update is queued for
                    // it.
                    final Iterator<String> iterator = myUncommittedPartsOfLoadedReviews.keySet().iterator();
                    while (iterator.hasNext()) {
                        super.fireReviewChanged(iterator.next());
                        iterator.remove();
                    }
                    mySyncedUncommittedParts.forEach((reviewId, originPart) -> {
                        UncommittedRevisionsPart copy = copyGhostPart(reviewId, originPart);
                        attachListenerToPart(reviewId, copy);
                        myUncommittedPartsOfLoadedReviews.put(reviewId, copy);
                    });
                    // Fires a change for every part now present, after all of them are in place.
                    myUncommittedPartsOfLoadedReviews.keySet().forEach(super::fireReviewChanged);
                }
            }
            myIsGhostsUpdatingSuppressed = false;
        };
        // Deferred because withConnector asserts that it runs on the dispatch thread.
        Util.invokeLater(() -> {
            withConnector(connector -> {
                if (connector != null && connector.supportsReviewGhosts()) {
                    // Set again here so that edits made while syncing are not sent before
                    // reconciliation ends.
                    myIsGhostsUpdatingSuppressed = true;
                    Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, "Syncing review drafts", new SimpleTask() {
                        private Map loadedGhostsRevisions = null;

                        @Override
                        public void run() {
                            // The cast on the value's use below treats the map as revision meta
                            // info to a review id, where a null value marks a revision that
                            // belongs to a draft review.
                            loadedGhostsRevisions = connector.getClient().getReviewsClient().loadRevisionsOfAllGhosts(myProjectId, new NotifyingThrowableConsumer(myProject, LOG));
                        }

                        @Override
                        public void applyResults() {
                            // A failed load skips reconciliation; the working copy is then built
                            // from the synced state exactly as it was read.
                            if (loadedGhostsRevisions == null) {
                                runAfter.run();
                                return;
                            }
                            // drop synced revisions the server no longer knows as ghosts
                            synchronized (mySyncedUncommittedPartsLock) {
                                final Iterator<Map.Entry<String, UncommittedRevisionsPart>> iterator = mySyncedUncommittedParts.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    final Map.Entry<String, UncommittedRevisionsPart> entry = iterator.next();
                                    // Revisions are matched by meta info (message hash, author
                                    // time, author string) rather than by VCS revision id.
                                    List<VcsRevisionId> revisionsToRemove = entry.getValue().getRevisions().stream().filter(revision -> !loadedGhostsRevisions.keySet().contains(getRevisionMetaInfo(revision))).map(RevisionInReviewInfo::getVcsRevisionId).collect(Collectors.toList());
                                    entry.getValue().removeRevisions(revisionsToRemove);
                                    // A part left with no revisions is dropped entirely.
                                    if (entry.getValue().getRevisions().isEmpty()) {
                                        iterator.remove();
                                    }
                                }
                            }
                            // revisions of draft reviews that belong to an existing review move to that review's part
                            synchronized (mySyncedReviewsLock) {
                                final Iterator<UncommittedReview> iterator = mySyncedReviews.iterator();
                                while (iterator.hasNext()) {
                                    final UncommittedReview review = iterator.next();
                                    // The filter returns true for revisions to take out of the
                                    // draft. Example: a draft holds A, B and C, and the server map
                                    // is {A→null, B→"R1"}. A stays; B is added to R1's synced part
                                    // with its branches and leaves the draft; C is unknown to the
                                    // server and is dropped. If nothing remains, the draft itself
                                    // is removed.
                                    List<VcsRevisionId> revisionsToRemove = review.getUncommittedRevisionsPart().getRevisions().stream().filter(revision -> {
                                        RevisionMetaInfo revisionMetaInfo = getRevisionMetaInfo(revision);
                                        String loadedReviewId = (String) loadedGhostsRevisions.get(revisionMetaInfo);
                                        if (loadedGhostsRevisions.containsKey(revisionMetaInfo) && loadedReviewId == null) {
                                            return false;
                                        } else if (loadedReviewId != null) {
                                            Set<String> branches = review.getUncommittedRevisionsPart().getBranches().get(revision.getVcsRevisionId());
                                            // Nested inside mySyncedReviewsLock, keeping the
                                            // reviews-before-parts order used in updateGhosts.
                                            synchronized (mySyncedUncommittedPartsLock) {
                                                if (!mySyncedUncommittedParts.containsKey(loadedReviewId)) {
                                                    mySyncedUncommittedParts.put(loadedReviewId, new UncommittedRevisionsPart());
                                                }
                                                mySyncedUncommittedParts.get(loadedReviewId).addRevisions(Collections.singletonList(revision), Collections.singletonMap(revision.getVcsRevisionId(), branches), false);
                                            }
                                        }
                                        return true;
                                    }).map(RevisionInReviewInfo::getVcsRevisionId).collect(Collectors.toList());
                                    review.getUncommittedRevisionsPart().removeRevisions(revisionsToRemove);
                                    if (review.getUncommittedRevisionsPart().getRevisions().isEmpty()) {
                                        iterator.remove();
                                    }
                                }
                            }
                            runAfter.run();
                        }
                    });
                } else {
                    runAfter.run();
                }
            });
        });
    }

    @Override
    protected void onReviewsAddedOrRemoved() {
        // Listeners are always notified on the UI thread.
        Util.invokeLaterIfNeeded(() -> myService.getListeners().forEach(UpsourceReviewManagerListener::reviewsChanged));
    }

    @Override
    protected void commit() {
        withConnector(connector -> {
            if (connector != null && !connector.supportsReviewGhosts()) {
                super.commit();
            }
        });
    }

    private void requestUpdating(@NotNull String reviewId) {
        // Ignored while loading, so events fired during the load are not sent to the server.
        if (myIsGhostsUpdatingSuppressed) return;
        if (!myUpdaters.containsKey(reviewId)) {
            myUpdaters.put(reviewId, new SimpleUpdaterWithoutParams(myService, null) {
                @Override
                protected void performUpdate(@NotNull Runnable runAfter) {
                    updateGhosts(reviewId, runAfter);
                }
            });
        }
        // The updater later calls updateGhosts with a callback of its own.
        Util.invokeLater(() -> myUpdaters.get(reviewId).requestUpdating());
    }

    @Override
    public void fireReviewChanged(@NotNull String reviewId) {
        // Every public change event also triggers a server sync. Code inside this class that must
        // not trigger one calls the base-class method directly.
        super.fireReviewChanged(reviewId);
        requestUpdating(reviewId);
    }

    @Override
    protected void fireReviewAddedOrRemoved(@NotNull String reviewId) {
        super.fireReviewAddedOrRemoved(reviewId);
        requestUpdating(reviewId);
    }

    /**
     * Sends the server the review's previously synced revisions together with ghost data
     * describing its current working state. The result of that call decides whether the synced
     * copy advances or the working copy is rolled back.
     */
    private void updateGhosts(@NotNull String reviewId, @NotNull Runnable runAfter) {
        withConnector(connector -> {
            if (connector != null && connector.supportsReviewGhosts()) {
                myIsLegacy = false;
                Util.runInBackground(myProject, new SimpleTask() {
                    private boolean isSuccess = false;
                    private UncommittedRevisionsPart updatedPart = null;
                    private UncommittedReview updatedReview = null;

                    @Override
                    public void run() {
                        // The old revision list comes from the review's synced part if it has one,
                        // otherwise from a synced draft review with that id, and is empty if
                        // neither exists.
                        List<RevisionMetaInfo> revisionMetaInfoList;
                        synchronized (mySyncedReviewsLock) {
                            synchronized (mySyncedUncommittedPartsLock) {
                                if (mySyncedUncommittedParts.containsKey(reviewId)) {
                                    revisionMetaInfoList = convertRevisions(mySyncedUncommittedParts.get(reviewId));
                                } else {
                                    revisionMetaInfoList = mySyncedReviews.stream().filter(r -> reviewId.equals(r.getId())).map(r -> convertRevisions(r.getUncommittedRevisionsPart())).findAny().orElse(Collections.emptyList());
                                }
                            }
                        }
                        synchronized (myReviewsLock) {
                            synchronized (myUncommittedPartsOfLoadedReviewsLock) {
                                ReviewGhostData ghostData = null;
                                if (myUncommittedPartsOfLoadedReviews.containsKey(reviewId)) {
                                    UncommittedRevisionsPart part = myUncommittedPartsOfLoadedReviews.get(reviewId);
                                    // An emptied part is removed and its listeners detached;
                                    // ghostData stays null.
                                    if (part.getRevisions().isEmpty()) {
                                        myUncommittedPartsOfLoadedReviews.remove(reviewId);
                                        removeListenersFromUncommittedPart(part);
                                    } else {
                                        ghostData = new ReviewGhostData(reviewId, convertRevisions(part));
                                        // Copied under the lock, so edits made after this point do
                                        // not change what is recorded as synced.
                                        updatedPart = copyGhostPart(reviewId, part);
                                    }
                                } else {
                                    UncommittedReview loadedReview = myReviews.stream().filter(r -> reviewId.equals(r.getId())).findAny().orElse(null);
                                    if (loadedReview != null && !loadedReview.getUncommittedRevisionsPart().getRevisions().isEmpty()) {
                                        // Flattens role → names into (name, role) pairs; for
                                        // example, {REVIEWER: {a, b}} becomes (a, REVIEWER) and
                                        // (b, REVIEWER).
                                        List<Pair<String, ReviewParticipantRole>> participants = loadedReview.getParticipants().entrySet().stream().flatMap(entry -> entry.getValue().stream().map(p -> Pair.create(p, entry.getKey()))).collect(Collectors.toList());
                                        // Each discussion becomes a list of (date, text) pairs,
                                        // one per comment.
                                        List discussionData = loadedReview.getDiscussions().stream().map(uncommittedDiscussionData -> uncommittedDiscussionData.getCommentsList().stream().map(comment -> Pair.create(comment.getDate(), comment.getText())).collect(Collectors.toList())).collect(Collectors.toList());
                                        ghostData = new ReviewGhostData(convertRevisions(loadedReview.getUncommittedRevisionsPart()), loadedReview.getTitle(), loadedReview.isBranchReview(), participants, discussionData);
                                        updatedReview = copyGhostReview(loadedReview);
                                    } else {
                                        // A draft review with no revisions is removed locally;
                                        // ghostData stays null.
                                        if (loadedReview != null) removeReview(loadedReview.getId());
                                    }
                                }
                                // Runs while both working-state locks are held, so any code that
                                // needs those locks waits for the server reply.
                                isSuccess = connector.getClient().getReviewsClient().updateReviewGhost(myProjectId, revisionMetaInfoList, ghostData, new NotifyingThrowableConsumer(myProject, LOG));
                            }
                        }
                    }

                    @Override
                    public void applyResults() {
                        try {
                            // A null updatedReview or updatedPart removes the entry from the
                            // synced state, as happens when the review or part was emptied.
                            if (isSuccess) {
                                synchronized (mySyncedReviewsLock) {
                                    replaceGhostReview(reviewId, mySyncedReviews, updatedReview);
                                }
                                synchronized (mySyncedUncommittedPartsLock) {
                                    replaceGhostPart(reviewId, mySyncedUncommittedParts, updatedPart);
                                }
                            } else {
                                // server rejected the update: roll the local state back to the last synced one
                                UncommittedReview reviewRestoredFromBackup;
                                boolean isReviewChanged;
                                synchronized (myReviewsLock) {
                                    synchronized (mySyncedReviewsLock) {
                                        // Null when the review was never synced, in which case
                                        // replaceGhostReview removes it from the working list.
                                        UncommittedReview copyOfReviewToRestore = mySyncedReviews.stream().filter(r -> reviewId.equals(r.getId())).findAny().orElse(null);
                                        int prevReviewsNumber = myReviews.size();
                                        reviewRestoredFromBackup = replaceGhostReview(reviewId, myReviews, copyOfReviewToRestore);
                                        // A change in size means the review was either re-added
                                        // from backup or removed; the event goes through the base
                                        // class so that no new sync is queued.
                                        isReviewChanged = prevReviewsNumber != myReviews.size();
                                        if (isReviewChanged) GhostReviewsManager.super.fireReviewAddedOrRemoved(reviewId);
                                    }
                                }
                                synchronized (myUncommittedPartsOfLoadedReviewsLock) {
                                    synchronized (mySyncedUncommittedPartsLock) {
                                        // Restores the part from the synced map, or removes it
                                        // when the synced map has no entry for this id.
                                        replaceGhostPart(reviewId, myUncommittedPartsOfLoadedReviews, mySyncedUncommittedParts.get(reviewId));
                                    }
                                }
                                GhostReviewsManager.super.fireReviewChanged(reviewId);
                                // Counts as removed only when the list size changed and there was
                                // no backup, meaning a locally created draft that never reached
                                // the server.
                                handleReviewReverting(reviewId, isReviewChanged && reviewRestoredFromBackup == null, reviewRestoredFromBackup);
                                // The review's updater queue is cleared after the rollback.
                                myUpdaters.get(reviewId).clearQueue();
                            }
                        } finally {
                            // Runs on every path, including exceptions, so the updater's callback
                            // is always invoked.
                            runAfter.run();
                        }
                    }
                });
            } else {
                runAfter.run();
                // Marks legacy mode so that writeExternal persists the working copy, since nothing
                // is kept on the server.
                myIsLegacy = true;
            }
        });
    }

    @NotNull
    private static UncommittedRevisionsPart copyGhostPart(@NotNull String reviewId, @NotNull UncommittedRevisionsPart originPart) {
        // Deep copy made by a round trip through XML, so the copy shares no state with the
        // original.
        Element element = new Element("ghost-part");
        element.setAttribute("review-id", reviewId);
        originPart.writeExternal(element);
        final UncommittedRevisionsPart copy = new UncommittedRevisionsPart();
        copy.readExternal(element);
        return copy;
    }

    @NotNull
    private static UncommittedReview copyGhostReview(@NotNull UncommittedReview originReview) {
        Element element = new Element("ghost-review");
        originReview.writeExternal(element);
        final UncommittedReview copy = UncommittedReview.readExternal(element);
        // readExternal is expected to rebuild what writeExternal has just produced.
        assert copy != null;
        return copy;
    }

    private void replaceGhostPart(@NotNull String reviewId, @NotNull Map<String, UncommittedRevisionsPart> target, @Nullable UncommittedRevisionsPart source) {
        if (source != null) {
            UncommittedRevisionsPart copy = copyGhostPart(reviewId, source);
            // Listeners are attached only to copies placed in the working map, so synced copies
            // never fire events.
            if (target == myUncommittedPartsOfLoadedReviews) attachListenerToPart(reviewId, copy);
            target.put(reviewId, copy);
        } else {
            target.remove(reviewId);
        }
    }

    @Nullable
    private UncommittedReview replaceGhostReview(@NotNull String reviewId, @NotNull List<UncommittedReview> target, @Nullable UncommittedReview source) {
        UncommittedReview copy = source != null ? copyGhostReview(source) : null;
        if (copy != null && target == myReviews) attachListenerToReview(copy);
        for (int i = 0; i < target.size(); ++i) {
            if (reviewId.equals(target.get(i).getId())) {
                if (copy != null) {
                    target.set(i, copy);
                } else {
                    target.remove(i);
                }
                return copy;
            }
        }
        if (copy != null) target.add(copy);
        return copy;
    }

    @NotNull
    private static List<RevisionMetaInfo> convertRevisions(@NotNull UncommittedRevisionsPart uncommittedPart) {
        final List<RevisionMetaInfo> result = uncommittedPart.getRevisions().stream()
                .map(GhostReviewsManager::getRevisionMetaInfo)
                .collect(Collectors.toList());
        return result;
    }

    @NotNull
    private static RevisionMetaInfo getRevisionMetaInfo(@NotNull RevisionInReviewInfo revisionInfo) {
        // The commit message is stored only as a hash; together with author time and author string
        // it identifies a revision across machines.
        long messageHash = CommentMessageStringHash.calc(revisionInfo.getCommitMessage());
        return new RevisionMetaInfo(messageHash, revisionInfo.getAuthorTime(), revisionInfo.getFullAuthorString());
    }

    private void withConnector(@NotNull Consumer<UpsourceConnector> consumer) {
        // Every caller must be on the dispatch thread; the consumer may receive null when no
        // connector is available.
        Util.assertDispatchThread();
        AuthManager.getUpsourceConnector(myProject, consumer, false);
    }

    @Override
    protected void writeExternal(@NotNull Element element) {
        // In legacy mode the working copy is written, otherwise the last-synced copy, so edits the
        // server has not confirmed are not persisted.
        if (myIsLegacy) {
            writeExternal(element, myReviewsLock, myReviews, myUncommittedPartsOfLoadedReviewsLock, myUncommittedPartsOfLoadedReviews);
        } else {
            writeExternal(element, mySyncedReviewsLock, mySyncedReviews, mySyncedUncommittedPartsLock, mySyncedUncommittedParts);
        }
    }

    @Override
    protected void readExternal(@NotNull Element element) {
        // Loads into the synced copy only; loadGhostsAdjustState copies it into the working copy
        // later.
        readExternal(element, mySyncedReviews, mySyncedUncommittedParts);
    }

    /**
     * Closes every details tab showing this review while remembering it, then reopens one unless
     * the review was removed, preferring the restored review over the previously shown one.
     */
    private void handleReviewReverting(@NotNull String reviewId, boolean isRemoved, @Nullable UncommittedReview updatedReview) {
        Ref<Review> openedReview = new Ref<>(null);
        UpsourceToolWindowFactory.closeReviewDetailsTabs(myProject, r -> {
            if (reviewId.equals(r.getId())) {
                openedReview.set(r);
                return true;
            }
            return false;
        });
        if (openedReview.get() != null && !isRemoved) {
            ReviewDetailsUtilKt.openOrFindReviewDetailsTab(myProject, updatedReview != null ? updatedReview : openedReview.get());
        }
    }
}
