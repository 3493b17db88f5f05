/*
 * Caches revision data obtained from a VcsSupport: full infos and short infos per commit id, the
 * latest history from head, and per-file histories, with every per-commit entry and each per-file
 * list held through soft references so memory pressure can drop them. Lookups read the caches
 * first and ask the VcsSupport only for what is missing, storing the results. Full-info and
 * short-info calls lock the change-list map and then the short-info map, while history calls lock
 * the history list and then the change-list map. clearHistoryCache only raises a flag that the
 * next history read acts on.
 */
package com.jetbrains.upsource.idea.vcs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.reference.SoftReference;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionShortInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VcsCache {
  private static final Logger LOG = Logger.getInstance(VcsCache.class);

  /**
   * Full infos by commit id, filled both by direct lookups and by history loads.
   */
  @NotNull
  private final Map<String, SoftReference<VcsRevisionFullInfo>> myChangeListsCache = new HashMap<>();

  /**
   * Short infos by commit id, kept only while no full info is cached for the same commit.
   */
  @NotNull
  private final Map<String, SoftReference<VcsRevisionShortInfo>> myShortInfosCache = new HashMap<>();

  /**
   * Most recent repository-wide history from head, held strongly and guarded by its own monitor.
   */
  @NotNull
  private final List<VcsRevisionFullInfo> myHistoryCache = new ArrayList<>();

  /**
   * Volatile so a flag set on any thread is seen by the next history read, which clears both
   * history caches.
   */
  private volatile boolean myHistoryCacheInvalidated;

  /**
   * Histories keyed by canonical file path, used only when partial checkout is supported.
   */
  @NotNull
  private final Map<String, SoftReference<List<VcsRevisionFullInfo>>> myPerFileHistoryCache = new HashMap<>();

  @NotNull
  private final VcsSupport<?> myVcsSupport;

  VcsCache(@NotNull VcsSupport<?> vcsSupport) {
    myVcsSupport = vcsSupport;
  }

  /**
   * Despite reading caches first, missing commits are loaded from the VCS through
   * getVcsRevisionsFullInfos. Returns null when loading fails or any id cannot be resolved, and an
   * empty map when a loaded info carries a different revision id than requested.
   */
  @Nullable
  public Map<VcsRevisionId, VcsRevisionFullInfo> findRevisionsLocally(@NotNull Collection<VcsRevisionId> vcsRevisionIds) {
    List<String> commitIds = ContainerUtil.map(vcsRevisionIds, new Function<VcsRevisionId, String>() {
      @Override
      public String fun(VcsRevisionId vcsRevisionId) {
        return vcsRevisionId.getCommitId();
      }
    });
    Map<String, VcsRevisionFullInfo> changeListMap = null;
    try {
      changeListMap = getVcsRevisionsFullInfos(commitIds);
    }
    catch (VcsException ignored) {
    }

    // Duplicate ids also land here: two ids with the same commit give a map of size 1 against a
    // collection of size 2, so null is returned.
    if (changeListMap == null || changeListMap.size() != vcsRevisionIds.size()) {
      return null;
    }

    Map<VcsRevisionId, VcsRevisionFullInfo> result = new HashMap<>();
    for (VcsRevisionId vcsRevisionId : vcsRevisionIds) {
      VcsRevisionFullInfo revisionInfo = changeListMap.get(vcsRevisionId.getCommitId());
      if (!vcsRevisionId.equals(revisionInfo.getVcsRevisionId())) {
        return Collections.emptyMap();
      }
      result.put(vcsRevisionId, revisionInfo);
    }
    return result;
  }

  public boolean isDvcs() {
    return myVcsSupport.isDvcs();
  }

  @Nullable
  public VcsRevisionFullInfo getVcsRevisionFullInfo(@NotNull String commitId) throws VcsException {
    Map<String, VcsRevisionFullInfo> map = getVcsRevisionsFullInfos(Collections.singletonList(commitId));
    return map.isEmpty() ? null : map.values().iterator().next();
  }

  @NotNull
  public Map<String, VcsRevisionFullInfo> getVcsRevisionsFullInfos(@NotNull Collection<String> commitIds) throws VcsException {
    // Avoids taking the locks and calling the VCS for an empty request.
    if (commitIds.isEmpty()) {
      return Collections.emptyMap();
    }

    // The lock order (change lists, then short infos) matches getVcsRevisionShortInfo, and
    // getVcsRevisionsFromHead takes only the change-list lock inside its history lock.
    synchronized (myChangeListsCache) {
      synchronized (myShortInfosCache) {
        Map<String, VcsRevisionFullInfo> result = new HashMap<>();
        List<String> commitsToLoadInfo = new ArrayList<>();
        for (String commitId : commitIds) {
          VcsRevisionFullInfo cachedRevisionInfo = SoftReference.dereference(myChangeListsCache.get(commitId));
          if (cachedRevisionInfo != null) {
            result.put(commitId, cachedRevisionInfo);
          }
          else {
            commitsToLoadInfo.add(commitId);
          }
        }
        if (commitsToLoadInfo.isEmpty()) {
          return result;
        }

        // Only the ids that were not cached are loaded; ids the VCS does not return are simply
        // absent from the result.
        Map<String, VcsRevisionFullInfo> loadedChangeLists = myVcsSupport.loadRevisionFullInfosMap(commitsToLoadInfo);
        for (Map.Entry<String, VcsRevisionFullInfo> entry : loadedChangeLists.entrySet()) {
          String commitId = entry.getKey();
          VcsRevisionFullInfo revisionInfo = entry.getValue();
          result.put(commitId, revisionInfo);
          myChangeListsCache.put(commitId, new SoftReference<>(revisionInfo));
          // A cached full info supersedes the short one, since short lookups check the full cache
          // first.
          myShortInfosCache.remove(commitId);
        }
        return result;
      }
    }
  }

  @Nullable
  public VcsRevisionShortInfo getVcsRevisionShortInfo(@NotNull String commitId) throws VcsException {
    synchronized (myChangeListsCache) {
      synchronized (myShortInfosCache) {
        VcsRevisionFullInfo fullInfo = SoftReference.dereference(myChangeListsCache.get(commitId));
        if (fullInfo != null) {
          // A full info serves as a short info, so no VCS call is needed.
          return fullInfo;
        }

        VcsRevisionShortInfo shortInfo = SoftReference.dereference(myShortInfosCache.get(commitId));
        if (shortInfo != null) {
          return shortInfo;
        }

        shortInfo = myVcsSupport.loadRevisionShortInfo(commitId);
        // A null result is not cached, so an unknown commit is queried again on every call.
        if (shortInfo != null) {
          myShortInfosCache.put(commitId, new SoftReference<>(shortInfo));
        }
        return shortInfo;
      }
    }
  }

  @Nullable
  public VcsRevisionId getLatestVcsRevisionId(@Nullable File file) {
    VcsRevisionInfo revision = getLatestVcsRevision(file);
    return revision != null ? revision.getVcsRevisionId() : null;
  }

  @NotNull
  public List<VcsRevisionId> getVcsRevisionIdsFromHead(@Nullable File file, int maxCount) {
    return ContainerUtil.map(getVcsRevisionsFromHead(file, maxCount), new Function<VcsRevisionShortInfo, VcsRevisionId>() {
      @Override
      public VcsRevisionId fun(VcsRevisionShortInfo shortInfo) {
        return shortInfo.getVcsRevisionId();
      }
    });
  }

  @Nullable
  public VcsRevisionFullInfo getLatestVcsRevision(@Nullable File file) {
    List<VcsRevisionFullInfo> revisions = getVcsRevisionsFromHead(file, 1);
    return revisions.isEmpty() ? null : revisions.get(0);
  }

  public void clearHistoryCache() {
    myHistoryCacheInvalidated = true;
  }

  @NotNull
  public List<VcsRevisionFullInfo> getVcsRevisionsFromHead(@Nullable File file, int maxCount) {
    // per-file history is only used when the VCS supports partial checkout
    if (!myVcsSupport.supportsPartialCheckout()) {
      // Without partial checkout every request shares the repository-wide history.
      file = null;
    }

    // Canonicalising the path makes different spellings of one file share a cache entry.
    String perFileHistoryCacheKey = file == null ? null : FileUtil.toCanonicalPath(file.getPath());

    synchronized (myHistoryCache) {
      // The flag is consumed under the history lock, so one clear request empties both history
      // caches once.
      if (myHistoryCacheInvalidated) {
        myHistoryCacheInvalidated = false;
        myHistoryCache.clear();
        myPerFileHistoryCache.clear();
      }
      List<VcsRevisionFullInfo> historyCache = perFileHistoryCacheKey == null
                                               ? myHistoryCache
                                               : SoftReference.dereference(myPerFileHistoryCache.get(perFileHistoryCacheKey));

      // A cache holding at least maxCount entries is reused, e.g. 5 cached with maxCount 3 returns
      // a copy of the first 3; an empty cache never counts as a hit, even for maxCount 0. With 2
      // cached and maxCount 5 the history is reloaded.
      if (historyCache != null && historyCache.size() >= maxCount && !historyCache.isEmpty()) {
        // A copy is returned so callers cannot alter the cached list.
        return new ArrayList<>(historyCache.subList(0, maxCount));
      }

      List<VcsRevisionFullInfo> revisionInfos = Collections.emptyList();
      try {
        // On VcsException the history is cached as empty after only a debug log.
        revisionInfos = myVcsSupport.loadRevisionFullInfosFromHead(file, maxCount);
      }
      catch (VcsException e) {
        LOG.debug(e);
      }

      // A new per-file list is created when none exists or its soft reference was cleared.
      if (perFileHistoryCacheKey != null && historyCache == null) {
        historyCache = new ArrayList<>();
        myPerFileHistoryCache.put(perFileHistoryCacheKey, new SoftReference<>(historyCache));
      }
      // The cached list is replaced, not merged, so it matches the latest load for this maxCount.
      historyCache.clear();
      historyCache.addAll(revisionInfos);

      // Loaded revisions also fill the full-info cache so later commit lookups need no VCS call.
      synchronized (myChangeListsCache) {
        for (VcsRevisionFullInfo revisionInfo : revisionInfos) {
          myChangeListsCache.put(revisionInfo.getCommitId(), new SoftReference<>(revisionInfo));
        }
      }
      return revisionInfos;
    }
  }

  @NotNull
  public VcsSupport<?> getVcsSupport() {
    return myVcsSupport;
  }

  @NotNull
  public VirtualFile getVcsRoot() {
    return myVcsSupport.getVcsRoot();
  }

  @Nullable
  public Function<Project, Pair<JComponent, Disposable>> getRevisionDetailsUIComposer(@NotNull String commitId) {
    // A VcsException is logged at debug level and turned into null.
    try {
      return myVcsSupport.getRevisionDetailsUIComposer(commitId);
    }
    catch (VcsException e) {
      LOG.debug(e);
      return null;
    }
  }
}
