/*
 * Keeps one VcsCache per VCS root of a project, created lazily from VcsSupportProvider when a root
 * is first looked up and dropped when the project's VCS directory mappings change. Static helpers
 * find the project's manager service, collect the caches for all roots, and search them for
 * commits inside a progress task, handing results to a consumer in applyResults. When any root's
 * VcsSupport reports a log change, a queued step clears every cached history and then runs the
 * registered listeners. The root map and the listener list are each guarded by synchronizing on
 * the collection itself.
 */
package com.jetbrains.upsource.idea.vcs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsMappingListener;
import com.intellij.openapi.vcs.VcsRoot;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.UpsourceProjectIdsDetector;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.support.MockVcsSupport;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;
import com.jetbrains.upsource.idea.vcs.support.VcsSupportProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VcsCacheManager {

  @NotNull
  private final Project myProject;

  /**
   * Keyed by the root's path string; an entry exists only when a VcsSupport could be created for
   * that root.
   */
  @NotNull
  private final Map<String, VcsCache> myVcsRootPath2Data = new HashMap<>();

  /**
   * Snapshotted under its lock before the listeners run, so listeners execute without the lock
   * held and may add or remove listeners meanwhile.
   */
  @NotNull
  private final List<Runnable> myLogChangeListeners = new ArrayList<>();

  public VcsCacheManager(@NotNull Project project) {
    myProject = project;
    project.getMessageBus().connect().subscribe(ProjectLevelVcsManager.VCS_CONFIGURATION_CHANGED, new VcsMappingListener() {
      @Override
      public void directoryMappingChanged() {
        // The project may already be closed when this deferred work runs, hence the disposal check
        // first.
        Util.invokeLaterIfNeeded(() -> {
          if (myProject.isDisposed()) {
            return;
          }

          // clear VCS logs
          fireVcsChanges();
          subscribeToVcsLogChanges();
          clear();

          // detect new Upsource project IDs
          UpsourceProjectIdsDetector upsourceProjectIdsDetector = UpsourceProjectIdsDetector.getInstance(myProject);
          if (upsourceProjectIdsDetector != null) {
            upsourceProjectIdsDetector.scheduleProjectScanning();
          }
        });
      }
    });
    // Subscribes the roots known at construction; later roots are picked up on the next mapping
    // change.
    subscribeToVcsLogChanges();
  }

  private void subscribeToVcsLogChanges() {
    // getForAllRoots creates and caches a VcsCache for each root as a side effect.
    Map<VirtualFile, VcsCache> vcsHelpers = getForAllRoots();
    if (!vcsHelpers.isEmpty()) {
      for (VcsCache cache : vcsHelpers.values()) {
        cache.getVcsSupport().subscribeToVcsChangesIfNecessary(this::fireVcsChanges);
      }
    }
  }

  private void fireVcsChanges() {
    // Deferred through Util.invokeLater, so this returns before any history is cleared or any
    // listener runs.
    Util.invokeLater(() -> {
      synchronized (myVcsRootPath2Data) {
        for (VcsCache rootData : myVcsRootPath2Data.values()) {
          rootData.clearHistoryCache();
        }
      }

      List<Runnable> listeners;
      synchronized (myLogChangeListeners) {
        listeners = new ArrayList<>(myLogChangeListeners);
      }

      for (Runnable listener : listeners) {
        listener.run();
      }
    });
  }

  public static void findRevisionLocallyUnderProgress(@NotNull final Project project, @NotNull final VcsRevisionId vcsRevisionId,
                                                      @Nullable ProgressMode progressMode, @NotNull final Consumer<Pair<VcsRevisionFullInfo, VcsSupport<?>>> consumer) {
    // Unwraps the batch result: the consumer gets null when nothing was found, otherwise the one
    // found pair.
    findRevisionsLocallyUnderProgress(project, Collections.singletonList(vcsRevisionId), progressMode, result -> {
      consumer.consume(result == null || result.isEmpty() ? null : result.values().iterator().next());
    });
  }

  public static void findRevisionsLocallyUnderProgress(@NotNull final Project project, @NotNull final Collection<VcsRevisionId> vcsRevisionIds,
                                                       @Nullable ProgressMode progressMode, @NotNull final Consumer<Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>>> consumer) {
    // Answers at once without a progress task; this also keeps shortenCommitIds.get(0) below from
    // failing on an empty list.
    if (vcsRevisionIds.isEmpty()) {
      consumer.consume(Collections.emptyMap());
      return;
    }

    List<String> shortenCommitIds = ContainerUtil.map(vcsRevisionIds,vcsRevisionId -> UpsourceRevisionsUtil.INSTANCE.shortenCommitId(vcsRevisionId.getCommitId()));
    // Caches are collected on the calling thread, before the task starts, and only read inside
    // run().
    final Map<VirtualFile, VcsCache> cacheMap = getForAllRoots(project);

    String message;
    if (shortenCommitIds.size() > 1) {
      // Shows at most two ids: three ids a, b, c give "a, b, ..." while two give "a, b".
      String shortenCommitIdsStr = shortenCommitIds.size() <=2 ? StringUtil.join(shortenCommitIds,", ") : StringUtil.join(shortenCommitIds.subList(0,2), ", ") + ", ...";
      message = UpsourceBundle.message("searching.for.revisions.progress", shortenCommitIdsStr);
    } else {
      message = UpsourceBundle.message("searching.for.revision.progress", shortenCommitIds.get(0));
    }

    Util.runUnderProgress(project, progressMode, message, new SimpleTask() {
      private Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> myResult;

      @Override
      public void run() {
        myResult = findRevisionsLocally(vcsRevisionIds, cacheMap);
      }

      @Override
      public void applyResults() {
        consumer.consume(myResult);
      }

    });
  }

  @Nullable
  public static Pair<VcsRevisionFullInfo, VcsSupport<?>> findRevisionLocally(@NotNull VcsRevisionId vcsRevisionId, @NotNull Map<VirtualFile, VcsCache> vcsRoot2Cache) {
    Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> map = findRevisionsLocally(Collections.singletonList(vcsRevisionId), vcsRoot2Cache);
    return map.isEmpty() ? null : map.values().iterator().next();
  }

  @NotNull
  public static Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> findRevisionsLocally(@NotNull Collection<VcsRevisionId> vcsRevisionIds, @NotNull Map<VirtualFile, VcsCache> vcsRoot2Cache) {
    // With one id, more than 20 ids, or a single root, each cache is first asked for the whole
    // batch. Example: 5 ids over 3 roots skip this and go straight to the per-id loop; 30 ids try
    // the batch first and fall back to the loop only if no cache answers.
    boolean singleThreadMode = vcsRevisionIds.size() == 1 || vcsRevisionIds.size() > 20 || vcsRoot2Cache.size() == 1;
    if (singleThreadMode) {
      for (VcsCache cache : vcsRoot2Cache.values()) {
        // A null map means this root gave no answer; the first non-null map is returned at once,
        // and all its entries are paired with this cache's VcsSupport.
        Map<VcsRevisionId, VcsRevisionFullInfo> changeListMap = cache.findRevisionsLocally(vcsRevisionIds);
        if (changeListMap != null) {
          Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> result = new HashMap<>();
          for (Map.Entry<VcsRevisionId, VcsRevisionFullInfo> entry : changeListMap.entrySet()) {
            result.put(entry.getKey(), new Pair<>(entry.getValue(), cache.getVcsSupport()));
          }
          return result;
        }

        // Lets a cancelled progress stop the search between roots by throwing
        // ProcessCanceledException.
        ProgressManager.checkCanceled();
      }
    }

    if (vcsRevisionIds.size() > 1) {
      Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> result = new HashMap<>();

      for (VcsRevisionId vcsRevisionId : vcsRevisionIds) {
        // The singleton list makes the nested call take only the batch branch, so the recursion is
        // one level deep; ids not found are simply left out.
        Pair<VcsRevisionFullInfo, VcsSupport<?>> pair = findRevisionLocally(vcsRevisionId, vcsRoot2Cache);
        if (pair !=null) {
          result.put(vcsRevisionId, pair);
        }

        ProgressManager.checkCanceled();
      }

      return result;
    }

    // Reached when a single id is not found by any root, or when the id collection is empty.
    return Collections.emptyMap();
  }

  public void clear() {
    // Only drops the cached objects; the next getForFile for a root creates a new VcsCache.
    synchronized (myVcsRootPath2Data) {
      myVcsRootPath2Data.clear();
    }
  }

  @Nullable
  public static VcsCache getForFile(@NotNull Project project, @NotNull VirtualFile file) {
    VcsCacheManager vcsCacheManager = VcsCacheManager.getInstance(project);
    return vcsCacheManager == null ? null : vcsCacheManager.getForFile(file);
  }

  @NotNull
  public static Map<VirtualFile, VcsCache> getForAllRoots(@NotNull Project project) {
    VcsCacheManager vcsCacheManager = VcsCacheManager.getInstance(project);
    return vcsCacheManager == null ? Collections.emptyMap() : vcsCacheManager.getForAllRoots();
  }

  @NotNull
  public Map<VirtualFile, VcsCache> getForAllRoots() {
    Collection<VirtualFile> roots;
    // In unit-test mode with mock providers set, roots come from the mock map's keys instead of
    // the VCS manager.
    if (ApplicationManager.getApplication().isUnitTestMode() && MockVcsSupport.ourMockLogProviders != null) {
      roots = MockVcsSupport.ourMockLogProviders.keySet();
    }
    else {
      // mapNotNull drops roots whose path is null.
      roots = ContainerUtil.mapNotNull(ProjectLevelVcsManager.getInstance(myProject).getAllVcsRoots(), VcsRoot::getPath);

    }
    Map<VirtualFile, VcsCache> result = new HashMap<>();
    for (VirtualFile root : roots) {
      // Roots with no VcsSupport are left out of the result.
      VcsCache data = getForFile(root);
      if (data != null) {
        result.put(root, data);
      }
    }
    return result;
  }

  @Nullable
  private VcsCache getForFile(@NotNull VirtualFile file) {
    VirtualFile vcsRoot = null;

    if (ApplicationManager.getApplication().isUnitTestMode() && MockVcsSupport.ourMockLogProviders != null) {
      for (VirtualFile root : MockVcsSupport.ourMockLogProviders.keySet()) {
        // Keeps the deepest mock root containing the file: with roots /a and /a/b, the file /a/b/c
        // resolves to /a/b.
        if (VfsUtil.isAncestor(root, file, false) &&
            (vcsRoot == null || VfsUtil.isAncestor(vcsRoot, root, false))) {
          vcsRoot = root;
        }
      }
    }
    // Falls back to the platform's root lookup when no mock root matches.
    if (vcsRoot == null) vcsRoot = ProjectLevelVcsManager.getInstance(myProject).getVcsRootFor(file);
    if (vcsRoot == null) return null;

    // Lookup and creation share one lock, so concurrent callers for the same root get the same
    // VcsCache.
    synchronized (myVcsRootPath2Data) {
      final String path = vcsRoot.getPath();
      VcsCache data = myVcsRootPath2Data.get(path);
      if (data == null) {
        // create and cache it
        final VcsSupport<?> vcsSupport = VcsSupportProvider.createSupportForVcs(myProject, vcsRoot);
        // Nothing is stored when creation yields null, so each later call tries to create the
        // support again.
        if (vcsSupport != null) {
          data = new VcsCache(vcsSupport);
          myVcsRootPath2Data.put(path, data);
        }
      }
      return data;
    }
  }

  @Nullable
  public static VcsCacheManager getInstance(@NotNull Project project) {
    // Returns null for a disposed project; the static helpers then fall back to null or an empty
    // map.
    return ApplicationManager.getApplication().runReadAction((Computable<VcsCacheManager>)() ->
      project.isDisposed() ? null : ServiceManager.getService(project, VcsCacheManager.class));
  }

  public void addLogChangeListener(@NotNull Runnable listener, @Nullable Disposable disposable) {
    synchronized (myLogChangeListeners) {
      myLogChangeListeners.add(listener);
      // Without a disposable the listener stays registered as long as this manager exists; with
      // one, Disposer removes it when that disposable is disposed.
      if (disposable != null) {
        Disposer.register(disposable, () -> {
          synchronized (myLogChangeListeners) {
            myLogChangeListeners.remove(listener);
          }
        });
      }
    }
  }

  public static void composeRevisionDetailsUIUnderProgress(@NotNull final Project project, @NotNull final String commitId, @NotNull final Consumer<Pair<JComponent, Disposable>> consumer) {
    final Map<VirtualFile, VcsCache> cacheMap = getForAllRoots(project);
    String message = UpsourceBundle.message("searching.for.revision.progress", commitId);

    // Runs with ProgressMode.DEAF and stops at the first cache that returns a non-null composer.
    Util.runUnderProgress(project, ProgressMode.DEAF, message, new SimpleTask() {
      private Function<Project, Pair<JComponent, Disposable>> myComposer;

      @Override
      public void run() {
        for (VcsCache cache : cacheMap.values()) {
          Function<Project, Pair<JComponent, Disposable>> composer = cache.getRevisionDetailsUIComposer(commitId);

          if (composer != null) {
            myComposer = composer;
            break;
          }

          ProgressManager.checkCanceled();
        }
      }

      @Override
      public void applyResults() {
        // The component is built here from the project; if no cache supplied a composer, the
        // consumer is never called.
        if (myComposer != null) consumer.consume(myComposer.fun(project));
      }

    });
  }
}
