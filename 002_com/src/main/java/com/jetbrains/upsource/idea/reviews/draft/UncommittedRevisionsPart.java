/*
 * Tracks a set of revisions attached to a review, plus a map from each revision id to the branch
 * names recorded for it. Both are guarded by their own monitors and saved to or restored from JDOM
 * elements. Changes notify registered listeners through Util.invokeLaterIfNeeded. loadChangeLists
 * checks the stored revisions against the VCS: it loads changelists by id, then marks DVCS
 * revisions whose id no longer matches the recorded author, author time and message as invalid. It
 * then tries to find the same commit again by commit-time window, message, author, author time and
 * containing branches, and returns the resolved changelists together with the revisions it still
 * could not match.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.reviews.ReviewUtil;
import com.jetbrains.upsource.idea.reviews.RevisionInReviewInfo;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.VcsCache;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import com.jetbrains.upsource.idea.vcs.support.DvcsSupport;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedRevisionsPart {
  private static final Logger LOG = Logger.getInstance(UncommittedRevisionsPart.class);

  private static final String REVISION_TAG = "revision";
  private static final String BRANCH_TAG = "branch";
  private static final String REVISION_LIST_TAG = "revision-list";
  private static final String BRANCH_LIST_TAG = "branch-list";

  private static final String REVISION_NUMBER_ATTRIBUTE = "revisionNumber";
  private static final String AUTHOR_TIME_ATTRIBUTE = "authorTime";
  private static final String COMMIT_TIME_ATTRIBUTE = "commitTime";
  private static final String AUTHOR_ATTRIBUTE = "author";
  private static final String FULL_AUTHOR_STRING_ATTRIBUTE = "fullAuthorString";
  private static final String COMMIT_MESSAGE_ATTRIBUTE = "commitMessage";
  private static final String VCS_ROOT_URL_ATTRIBUTE = "vcsRootUrl";

  private static final String NAME_ATTRIBUTE = "name";
  private static final String VCS_REVISION_ID_ATTRIBUTE = "local-rev-id";

  /**
   * Maps a revision id to its branch names and is guarded by its own monitor. getBranches hands
   * out a deep copy, so callers never see this map or its sets directly.
   */
  private final Map<VcsRevisionId, Set<String>> myBranches = new HashMap<>();
  /**
   * Hash set of the revisions, so an entry equal to one already present is not added twice.
   */
  private final Set<RevisionInReviewInfo> myRevisions = new HashSet<>();
  /**
   * Fire methods iterate over the copy from getListeners, so a listener may add or remove
   * listeners during a callback without disturbing the loop.
   */
  private final List<UncommittedRevisionsInReviewListener> myListeners = new ArrayList<>();

  /**
   * Must run off the dispatch thread. When ReviewUtil.getBranches returns null, nothing is stored
   * and no event is fired.
   */
  public void addRevisionsIfPossible(final @NotNull Project project,
                                     final @NotNull Collection<RevisionInReviewInfo> infos) {
    Util.assertNotDispatchThread();
    Map<VcsRevisionId, Set<String>> branches = ReviewUtil.getBranches(project, infos);
    if (branches != null) {
      addRevisions(infos, branches, true);
    }
  }

  public void addRevisions(@NotNull Collection<RevisionInReviewInfo> infos,
                           final @NotNull Map<VcsRevisionId, Set<String>> branches,
                           final boolean doFireChanged) {
    // Locks are taken in the order myRevisions then myBranches, the same nesting
    // removeAllRevisions uses; nesting them the other way anywhere could deadlock two threads.
    synchronized (myRevisions) {
      synchronized (myBranches) {
        myRevisions.addAll(infos);
        // putAll replaces an id's whole branch set rather than merging it, unlike addBranch, which
        // adds to the existing set.
        myBranches.putAll(branches);
      }
    }
    // Fires whenever requested, even if infos was empty and nothing changed.
    if (doFireChanged) {
      fireRevisionsAdded();
    }
  }

  /**
   * Branches are always cleared, but the removal event fires only if at least one revision was
   * actually dropped.
   */
  public void removeAllRevisions() {
    synchronized (myRevisions) {
      synchronized (myBranches) {
        myBranches.clear();
      }
      if (myRevisions.isEmpty()) return;
      myRevisions.clear();
      fireRevisionsRemoved();
    }
  }

  /**
   * Removes every stored revision whose id equals oldRevisionId and adds the replacement once,
   * only if something was removed. It returns whether that happened. Branch entries for either id
   * are left as they are.
   */
  public boolean replaceRevision(@NotNull VcsRevisionId oldRevisionId, @NotNull RevisionInReviewInfo revisionInfo) {
    boolean removed = false;
    synchronized (myRevisions) {
      for (Iterator<RevisionInReviewInfo> it = myRevisions.iterator(); it.hasNext();) {
        RevisionInReviewInfo revision = it.next();
        if (oldRevisionId.equals(revision.getVcsRevisionId())) {
          it.remove();
          removed = true;
        }
      }
      if (removed) {
        myRevisions.add(revisionInfo);
      }
    }
    if (removed) {
      fireRevisionReplaced();
    }
    return removed;
  }

  public void removeRevisions(@NotNull Collection<VcsRevisionId> revisionIds) {
    // Copies the ids into a hash set so each membership check during the scan is a hash lookup.
    // Branch entries for removed ids stay in myBranches.
    final Set<VcsRevisionId> set = new HashSet<>(revisionIds);

    boolean removed = false;
    synchronized (myRevisions) {
      for (Iterator<RevisionInReviewInfo> it = myRevisions.iterator(); it.hasNext(); ) {
        RevisionInReviewInfo revision = it.next();
        if (set.contains(revision.getVcsRevisionId())) {
          it.remove();
          removed = true;
        }
      }
    }

    if (removed) {
      fireRevisionsRemoved();
    }
  }

  /**
   * Used while reading saved state, so each restored revision fires its own revisionsAdded event.
   */
  private void addRevision(@NotNull RevisionInReviewInfo revisionInfo) {
    synchronized (myRevisions) {
      myRevisions.add(revisionInfo);
    }
    fireRevisionsAdded();
  }

  /**
   * Creates the set on the first branch for an id and merges later names into it. This is how
   * readExternal regroups the one-element-per-branch layout that writeExternal produces.
   */
  private void addBranch(final @NotNull String branch, final @NotNull VcsRevisionId vcsRevisionId) {
    synchronized (myBranches) {
      Set<String> set = myBranches.computeIfAbsent(vcsRevisionId, k -> new HashSet<>());
      set.add(branch);
    }
  }

  /**
   * Copies both the map and every set while holding the lock, so the caller can iterate or modify
   * the result without synchronizing.
   */
  public @NotNull Map<VcsRevisionId, Set<String>> getBranches() {
    final Map<VcsRevisionId, Set<String>> copy;
    synchronized (myBranches) {
      copy = new HashMap<>();
      for (Map.Entry<VcsRevisionId, Set<String>> entry : myBranches.entrySet()) {
        copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
      }
    }
    return copy;
  }

  public @NotNull List<RevisionInReviewInfo> getRevisions() {
    synchronized (myRevisions) {
      return new ArrayList<>(myRevisions);
    }
  }

  public void addListener(@NotNull UncommittedRevisionsInReviewListener listener) {
    synchronized (myListeners) {
      myListeners.add(listener);
    }
  }

  public void removeListener(@NotNull UncommittedRevisionsInReviewListener listener) {
    synchronized (myListeners) {
      myListeners.remove(listener);
    }
  }

  public List<UncommittedRevisionsInReviewListener> getListeners() {
    synchronized (myListeners) {
      return new ArrayList<>(myListeners);
    }
  }

  private void fireRevisionsAdded() {
    Util.invokeLaterIfNeeded(() -> {
      for (UncommittedRevisionsInReviewListener listener : getListeners()) {
        listener.revisionsAdded();
      }
    });
  }
  
  private void fireRevisionsRemoved() {
    Util.invokeLaterIfNeeded(() -> {
      for (UncommittedRevisionsInReviewListener listener : getListeners()) {
        listener.revisionsRemoved();
      }
    });
  }

  private void fireRevisionReplaced() {
    Util.invokeLaterIfNeeded(() -> {
      for (UncommittedRevisionsInReviewListener listener : getListeners()) {
        listener.revisionReplaced();
      }
    });
  }

  /**
   * Adds to the current state without clearing it first. A missing time attribute becomes 0, and a
   * non-numeric one throws NumberFormatException from Long.parseLong.
   */
  public void readExternal(@NotNull Element element) {
    Element revisionListElement = element.getChild(REVISION_LIST_TAG);
    if (revisionListElement != null) {
      for (Element revisionElement : revisionListElement.getChildren()) {
        String revisionNumber = revisionElement.getAttributeValue(REVISION_NUMBER_ATTRIBUTE);
        String author = revisionElement.getAttributeValue(AUTHOR_ATTRIBUTE);
        String fullAuthorString = revisionElement.getAttributeValue(FULL_AUTHOR_STRING_ATTRIBUTE);
        String commitTimeStr = revisionElement.getAttributeValue(COMMIT_TIME_ATTRIBUTE);
        final long commitTime = commitTimeStr != null ? Long.parseLong(commitTimeStr) : 0;

        final String authorTimeStr = revisionElement.getAttributeValue(AUTHOR_TIME_ATTRIBUTE);
        final long authorTime = authorTimeStr != null ? Long.parseLong(authorTimeStr) : 0;

        String commitMessage = revisionElement.getAttributeValue(COMMIT_MESSAGE_ATTRIBUTE);
        String vcsRootUrl = revisionElement.getAttributeValue(VCS_ROOT_URL_ATTRIBUTE);

        // A revision is restored only with a revision number, a commit message and a non-zero
        // author time, so a saved revision whose author time was 0 is dropped on the next read.
        // Commit time 0 and null author, full author string or root URL are accepted.
        if (revisionNumber != null && authorTime != 0 && commitMessage != null) {
          addRevision(new RevisionInReviewInfo(
            author, fullAuthorString, vcsRootUrl,
            revisionNumber, commitTime, authorTime, commitMessage
          ));
        }
      }
    }
    Element branchListElement = element.getChild(BRANCH_LIST_TAG);
    if (branchListElement != null) {
      for (Element branchElement : branchListElement.getChildren()) {
        String branch = branchElement.getAttributeValue(NAME_ATTRIBUTE);
        String localRevIdStr = branchElement.getAttributeValue(VCS_REVISION_ID_ATTRIBUTE);
        // Entries with a null or empty branch name or id string are skipped, as are ids that
        // VcsRevisionId.Companion.fromString cannot turn into a value.
        if (branch != null && !branch.isEmpty() && localRevIdStr != null && !localRevIdStr.isEmpty()) {
          VcsRevisionId vcsRevisionId = VcsRevisionId.Companion.fromString(localRevIdStr);
          if (vcsRevisionId != null) {
            addBranch(branch, vcsRevisionId);
          }
        }
      }
    }
  }

  /**
   * Appends a revision-list and a branch-list child to element. Each revision's fields become
   * attributes of one revision element, and times are written as decimal millisecond strings.
   */
  public void writeExternal(@NotNull final Element element) {
    Element revisionListElement = new Element(REVISION_LIST_TAG);
    synchronized (myRevisions) {
      for (RevisionInReviewInfo revision : myRevisions) {
        Element revisionElement = new Element(REVISION_TAG);
        revisionElement.setAttribute(REVISION_NUMBER_ATTRIBUTE, revision.getRevisionNumber());
        revisionElement.setAttribute(AUTHOR_ATTRIBUTE, revision.getAuthor());
        revisionElement.setAttribute(FULL_AUTHOR_STRING_ATTRIBUTE, revision.getFullAuthorString());
        revisionElement.setAttribute(COMMIT_TIME_ATTRIBUTE, Long.toString(revision.getCommitTime()));
        revisionElement.setAttribute(AUTHOR_TIME_ATTRIBUTE, Long.toString(revision.getAuthorTime()));
        revisionElement.setAttribute(COMMIT_MESSAGE_ATTRIBUTE, revision.getCommitMessage());
        revisionElement.setAttribute(VCS_ROOT_URL_ATTRIBUTE, revision.getVcsRootUrl());
        revisionListElement.addContent(revisionElement);
      }
    }
    element.addContent(revisionListElement);
    Element branchListElement = new Element(BRANCH_LIST_TAG);
    synchronized (myBranches) {
      for (Map.Entry<VcsRevisionId, Set<String>> entry : myBranches.entrySet()) {
        VcsRevisionId vcsRevisionId = entry.getKey();
        String localRevIdStr = vcsRevisionId.toString();
        // Writes one branch element per (branch, id) pair. For example, an id with branches {main,
        // dev} yields two elements that share the same local-rev-id.
        for (String branch: entry.getValue()) {
          Element branchElement = new Element(BRANCH_TAG);
          branchElement.setAttribute(NAME_ATTRIBUTE, branch);
          branchElement.setAttribute(VCS_REVISION_ID_ATTRIBUTE, localRevIdStr);
          branchListElement.addContent(branchElement);
        }
      }
    }
    element.addContent(branchListElement);
  }

  /**
   * @return pair (computed VCS changelists, unresolved revisions), or null if the changelists could not be computed
   */
  public @Nullable Pair<List<VcsRevisionInfo>, List<RevisionInReviewInfo>> loadRevisions(@NotNull Project project) {
    // Returns null when loadChangeLists returns null. Otherwise it pairs the resolved changelists
    // with the revisions that could not be matched.
    MyChangesInfo changesInfo = loadChangeLists(project);
    Map<VcsRevisionId, VcsRevisionFullInfo> branch2ChangeListMap = changesInfo == null ? null : changesInfo.getRevisionId2Info();
    return branch2ChangeListMap == null ? null : Pair.create(new ArrayList<>(branch2ChangeListMap.values()), changesInfo.getUnresolvedRevisions());
  }

  /**
   * Returns null when the VCS load fails or the project has no VCS caches. Otherwise it returns
   * resolved changelists keyed by the stored revision ids, plus the invalid revisions that no
   * candidate commit matched.
   */
  public @Nullable MyChangesInfo loadChangeLists(@NotNull Project project) {
    List<RevisionInReviewInfo> revisions = getRevisions();
    Map<VcsRevisionId, VcsRevisionFullInfo> changeListsMap = loadChangeListsFromVcs(project, revisions);
    if (changeListsMap == null) return null;

    Map<VirtualFile, VcsCache> cacheDatas = VcsCacheManager.getForAllRoots(project);
    if (cacheDatas.isEmpty()) return null;

    // Only DVCS revisions whose root and cache are found can land here: those with no loaded
    // changelist or one that fails validation.
    List<RevisionInReviewInfo> invalidChangeLists = getInvalidChangeLists(revisions, changeListsMap, cacheDatas);

    if (invalidChangeLists.isEmpty()) {
      // With nothing invalid, the loaded changelists are returned as they are, whether or not branches are recorded.
      return new MyChangesInfo(changeListsMap, Collections.emptyList());
    }

    // Works on a copy so the map from the VCS load is left untouched, and removes the invalid ids
    // before rematching fills them in again.
    final Map<VcsRevisionId, VcsRevisionFullInfo> resultMap = new HashMap<>(changeListsMap);
    for (RevisionInReviewInfo invalidChangeList : invalidChangeLists) {
      resultMap.remove(invalidChangeList.getVcsRevisionId());
    }

    // Null when any invalid revision's root URL or cache cannot be found. In that case no
    // rematching is applied and every invalid revision is reported as unresolved.
    Map<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> map =
      computeAllChangeListsByDateAndMessage(invalidChangeLists, cacheDatas);
    if (map != null) {
      // Prefers matches whose containing branches overlap the recorded ones. Only if the result
      // would otherwise be completely empty are all matches used regardless of branch.
      resultMap.putAll(filterChangeListsByBranches(map));
      if (resultMap.isEmpty()) {
        for (Map.Entry<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> entry : map.entrySet()) {
          resultMap.put(entry.getKey(), entry.getValue().getFirst());
        }
      }
    }

    // A revision counts as unresolved only if no candidate was found for it at all. A candidate
    // dropped by the branch filter removes its revision from both the result map and this list.
    List<RevisionInReviewInfo> unresolvedRevisions = map == null ? invalidChangeLists
                                                     : ContainerUtil.filter(invalidChangeLists, info -> !map.containsKey(info.getVcsRevisionId()));
    return new MyChangesInfo(resultMap, unresolvedRevisions);
  }

  private @Nullable Map<VcsRevisionId, VcsRevisionFullInfo> loadChangeListsFromVcs(@NotNull Project project,
                                                                                   @NotNull List<RevisionInReviewInfo> revisions) {

    // Passes one id per stored revision, in list order, to ReviewUtil.loadChangeListsFromVcs.
    List<VcsRevisionId> revisionIds = ContainerUtil.map(revisions, RevisionInReviewInfo::getVcsRevisionId);

    return ReviewUtil.loadChangeListsFromVcs(project, revisionIds);
  }

  /**
   * Keeps a candidate only if branches are recorded for its id and they share at least one name
   * with the candidate's containing branches. For example, recorded {main} and candidate {main,
   * feature} keeps it, while recorded {dev} drops it.
   */
  private @NotNull Map<VcsRevisionId, VcsRevisionFullInfo> filterChangeListsByBranches(@NotNull Map<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> map) {
    Map<VcsRevisionId, VcsRevisionFullInfo> filteredMap = new HashMap<>();
    Map<VcsRevisionId, Set<String>> branches = getBranches();
    for (Map.Entry<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> entry : map.entrySet()) {
      VcsRevisionId vcsRevisionId = entry.getKey();
      Pair<VcsRevisionFullInfo, Set<String>> value = entry.getValue();
      Set<String> branchesForRevision = branches.get(vcsRevisionId);
      if (branchesForRevision != null
          && !ContainerUtil.intersection(branchesForRevision, value.getSecond()).isEmpty()) {
        filteredMap.put(vcsRevisionId, value.getFirst());
      }
    }
    return filteredMap;
  }

  /**
   * Returns null as soon as any revision's root URL does not resolve or has no cache, discarding
   * any matches gathered for earlier revisions.
   */
  private static @Nullable Map<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> computeAllChangeListsByDateAndMessage(@NotNull List<RevisionInReviewInfo> revisions,
                                                                                                                  @NotNull Map<VirtualFile, VcsCache> vcsHelpers) {
    VirtualFileManager vfm = VirtualFileManager.getInstance();
    Map<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> result = new HashMap<>();
    for (RevisionInReviewInfo revision : revisions) {
      VirtualFile vcsRoot = vfm.findFileByUrl(revision.getVcsRootUrl());
      if (vcsRoot == null) return null;
      VcsCache cache = vcsHelpers.get(vcsRoot);
      if (cache == null) return null;

      fillChangeListsByDateAndMessage(revision, cache, result);
    }
    return result;
  }

  private static @NotNull List<String> findSimilarRevisions(@NotNull final RevisionInReviewInfo revision, @NotNull VcsCache cache)
    throws VcsException {
    // The search window is the commit time minus and plus 3,603,000 ms, one hour plus three
    // seconds. For example, commit time 10,000,000 gives after 6,396,000 and before 13,603,000.
    long afterTime = revision.getCommitTime() - 3600000L - 3000L; // decrease 1 hour
    long beforeTime = revision.getCommitTime() + 3600000L + 3000L; // increase 1 hour
    final VcsSupport<?> vcsSupport = cache.getVcsSupport();
    // Only DVCS support can filter commits by time and message; any other support yields no
    // candidates.
    List<String> list = vcsSupport instanceof DvcsSupport
                        ? ((DvcsSupport) vcsSupport).loadFilteredCommits(afterTime, beforeTime, revision.getCommitMessage())
                        : Collections.emptyList();
    return list;
  }

  /**
   * Collects candidates for one revision into result, keyed by the revision's original id rather
   * than the candidate's own id.
   */
  private static void fillChangeListsByDateAndMessage(@NotNull RevisionInReviewInfo revision,
                                                      @NotNull VcsCache cache,
                                                      @NotNull Map<VcsRevisionId, Pair<VcsRevisionFullInfo, Set<String>>> result) {
    List<VcsRevisionFullInfo> revisionFullInfos = null;
    try {
      List<String> commitIds = findSimilarRevisions(revision, cache);
      revisionFullInfos = new ArrayList<>();
      for (String commitId : commitIds) {
        VcsRevisionFullInfo revisionInfo = cache.getVcsRevisionFullInfo(commitId);
        if (revisionInfo != null) {
          revisionFullInfos.add(revisionInfo);
        }
      }
    }
    catch (VcsException e) {
      LOG.debug(e);
    }

    // Null only when the commit lookup threw, in which case nothing is added for this revision.
    if (revisionFullInfos == null) return;

    VcsRevisionId originalLocalRevId = revision.getVcsRevisionId();

    for (VcsRevisionFullInfo revisionInfo : revisionFullInfos) {
      // A candidate matches only with the exact full message, the exact author time in
      // milliseconds and the same author name.
      boolean isEqual =
        revision.getCommitMessage().equals(revisionInfo.getFullMessage()) &&
        revisionInfo.getAuthorDate().getTime() == revision.getAuthorTime() &&
        revision.getAuthor().equals(revisionInfo.getAuthorName());
      if (isEqual) {
        Collection<String> branches = null;
        try {
          branches = cache.getVcsSupport().getContainingBranches(revisionInfo.getCommitId());
        }
        catch (VcsException e) {
          LOG.debug(e);
        }
        // Matches with no containing branch, or whose branch lookup failed, are ignored and never
        // reach the branch filter.
        if (branches == null || branches.isEmpty()) continue;
        Pair<VcsRevisionFullInfo, Set<String>> oldValue = result.get(originalLocalRevId);
        Pair<VcsRevisionFullInfo, Set<String>> newValue = Pair.create(revisionInfo, new HashSet<>(branches));
        if (oldValue == null) {
          result.put(originalLocalRevId, newValue);
        }
        else {
          Date existingCommitDate = oldValue.getFirst().getAuthorDate();
          Date newCommitDate = revisionInfo.getAuthorDate();
          // Replaces the stored match only when the new author date is strictly later, so a tie
          // keeps the match found first.
          if (newCommitDate.getTime() > existingCommitDate.getTime()) {
            result.put(originalLocalRevId, newValue);
          }
        }
      }
    }
  }

  /**
   * Returns, in input order, the revisions considered invalid. Revisions whose root does not
   * resolve, or whose cache is missing or not DVCS, are never counted as invalid.
   */
  private static @NotNull List<RevisionInReviewInfo> getInvalidChangeLists(@NotNull List<RevisionInReviewInfo> revisions,
                                                                           @NotNull Map<VcsRevisionId, VcsRevisionFullInfo> changeListsMap,
                                                                           @NotNull Map<VirtualFile, VcsCache> vcsHelpers) {
    List<RevisionInReviewInfo> result = new ArrayList<>();

    VirtualFileManager vfm = VirtualFileManager.getInstance();
    for (RevisionInReviewInfo revInReview : revisions) {
      VirtualFile vcsRoot = vfm.findFileByUrl(revInReview.getVcsRootUrl());
      VcsCache cache = vcsRoot == null ? null : vcsHelpers.get(vcsRoot);
      if (cache == null || !cache.isDvcs()) {
        continue;
      }

      VcsRevisionFullInfo revFullInfo = changeListsMap.get(revInReview.getVcsRevisionId());
      // A revision with no loaded changelist is invalid without consulting the VCS.
      boolean isValid = revFullInfo == null ? false : validateChangeList(revInReview, revFullInfo, cache);
      if (!isValid) {
        result.add(revInReview);
      }
    }
    return result;
  }

  /**
   * True when the VCS lookup throws, so a lookup error never marks a revision invalid. Otherwise
   * the stored revision number must appear among the filtered commits in the time window, and
   * author time, message and author must all match exactly.
   */
  private static boolean validateChangeList(RevisionInReviewInfo revInReview,
                                            VcsRevisionFullInfo revFullInfo,
                                            VcsCache cache) {
    List<String> similarRevisions;
    try {
      similarRevisions = findSimilarRevisions(revInReview, cache);
    }
    catch (VcsException e) {
      LOG.debug(e);
      return true;
    }
    if (!similarRevisions.contains(revInReview.getRevisionNumber())) {
      return false;
    }

    Date authorDate = revFullInfo.getAuthorDate();
    return revInReview.getAuthorTime() == authorDate.getTime()
        && revInReview.getCommitMessage().equals(revFullInfo.getFullMessage())
        && revInReview.getAuthor().equals(revFullInfo.getAuthorName());
  }

  /**
   * Result of loadChangeLists. It keeps the given map and list by reference without copying them,
   * and only this class can construct it.
   */
  public static class MyChangesInfo {
    private final @NotNull Map<VcsRevisionId, VcsRevisionFullInfo> myRevisionId2Info;
    private final @NotNull List<RevisionInReviewInfo> myUnresolvedRevisions;

    private MyChangesInfo(final @NotNull Map<VcsRevisionId, VcsRevisionFullInfo> revisionId2Info,
                          final @NotNull List<RevisionInReviewInfo> unresolvedRevisions) {
      myRevisionId2Info = revisionId2Info;
      myUnresolvedRevisions = unresolvedRevisions;
    }

    public @NotNull Map<VcsRevisionId, VcsRevisionFullInfo> getRevisionId2Info() {
      return myRevisionId2Info;
    }

    public @NotNull List<RevisionInReviewInfo> getUnresolvedRevisions() {
      return myUnresolvedRevisions;
    }
  }
}
