/*
 * Tracks, per IDE project, which local VCS revisions the Upsource server knows and has finished
 * processing, and finds for a file or VCS root the newest local revision that is ready there.
 * findSuitableUpsourceRevision checks the head revision first, then walks a cached chain of up to
 * 50 revisions from the head until one is ready, asking getRevisionStateInUpsource, which consults
 * two soft-referenced reply sets before calling the server. When the result is not the head, it
 * stores a per-repository record and subscribes through UpsourceEventsManager to hear when the
 * revision just above it is indexed. That event evicts the revision from the reply cache and
 * notifies listeners registered with addSuitableRevisionsChangedListener on the UI thread.
 * getInstance keeps one instance per project and drops cached data whenever the configured project
 * id or server URL changes.
 */
package com.jetbrains.upsource.idea.vcs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.reference.SoftReference;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.RevisionDescriptor;
import com.jetbrains.upsource.idea.client.RevisionDescriptorAndProjectId;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceRevisionState;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.events.NewRevisionsEventDescriptor;
import com.jetbrains.upsource.idea.events.RevisionIndexedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.util.DisposableUtilities;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a Disposer child of the project, so it is disposed with it, and it acts as the
 * parent of the VCS log listener and of the per-repository subscription records.
 */
public class UpsourceRevisionsCache implements Disposable {
  private static final Logger LOG = Logger.getInstance(UpsourceRevisionsCache.class);
  /**
   * User-data key under which getInstance stores the single instance of each project.
   */
  private static final Key<UpsourceRevisionsCache> KEY = Key.create("upsource_revisions_cache");
  /**
   * Maps a repository root path to up to 10 revision chains, each read from the VCS head. A chain
   * is reused when its first element equals the current head. If memory pressure clears the soft
   * reference, the chains are simply read again.
   */
  private final Map<String, SoftReference<List<List<VcsRevisionId>>>> myVcsRevisionsCache =
    new HashMap<String, SoftReference<List<List<VcsRevisionId>>>>();
  /**
   * Maps a repository root path to the last search whose head was not ready. The record is reused
   * while the head is unchanged and the revision just above the found one is still not ready.
   */
  private final Map<String, MyNearestUpsourceRevisionInfo> myRepositoryLocation2NearestUpsourceRevision =
    new HashMap<String, MyNearestUpsourceRevisionInfo>();
  /**
   * Run on the UI thread by fireSuitableRevisionsChanged. They are never removed.
   */
  private final List<Runnable> mySuitableRevisionsChangedListeners = new ArrayList<Runnable>();

  // There are maximal sets of Upsource revisions and Upsource revisions in state READY we've received from server during this session
  private SoftReference<Set<VcsRevisionId>> myUpsourceRevisionsCache = new SoftReference<Set<VcsRevisionId>>(null);
  private SoftReference<Set<VcsRevisionId>> myUpsourceReadyRevisionsCache = new SoftReference<Set<VcsRevisionId>>(null);
  private final Object myUpsourceRevisionsCacheLock = new Object();
  /**
   * Both fields are volatile because setProjectIdAndUrl may replace them while searches read them
   * on other threads. getRevisionStateInUpsource copies myProjectId into a local once per call.
   */
  @NotNull
  private volatile String myUpsourceUrl;
  @NotNull
  private volatile String myProjectId;       // id of project in the Upsource instance; "" for unassociated project
  @NotNull
  private final Project myProject;

  /**
   * Besides registering for disposal, it subscribes to VCS log changes, because new local commits
   * can change which revision is the suitable one.
   */
  private UpsourceRevisionsCache(@NotNull final Project project, @NotNull String upsourceUrl, @NotNull String projectId) {
    myProjectId = projectId;
    myUpsourceUrl = upsourceUrl;
    myProject = project;
    Disposer.register(project, this);

    VcsCacheManager vcsCacheManager = VcsCacheManager.getInstance(project);
    if (vcsCacheManager != null) {
      vcsCacheManager.addLogChangeListener(new Runnable() {
        @Override
        public void run() {
          fireSuitableRevisionsChanged();
        }
      }, this);    // here the idea is that listener will be disposed if this UpsourceRevisionsCache is disposed
    }
  }

  /**
   * Returns null for a disposed project or one without Upsource settings. A null project id
   * becomes "", which later makes every server lookup report "not found" without a request.
   */
  @Nullable
  public static synchronized UpsourceRevisionsCache getInstance(@NotNull final Project project) {
    //noinspection ConstantConditions
    return ApplicationManager.getApplication().runReadAction(new Computable<UpsourceRevisionsCache>() {
      @Override
      public UpsourceRevisionsCache compute() {
        if (project.isDisposed()) return null;

        UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
        if (settings == null) return null;

        @NotNull
        String projectId = StringUtil.notNullize(settings.getProjectId());
        String upsourceUrl = settings.getUpsourceUrl();

        synchronized (project) {
          UpsourceRevisionsCache instance = project.getUserData(KEY);

          if (instance == null) {
            instance = new UpsourceRevisionsCache(project, upsourceUrl, projectId);
            project.putUserData(KEY, instance);
          }
          else {
            // The existing instance is updated rather than replaced, so listeners and
            // subscriptions attached to it survive settings changes.
            instance.setProjectIdAndUrl(projectId, upsourceUrl);
          }
          return instance;
        }
      }
    });
  }

  private void setProjectIdAndUrl(@NotNull String projectId, @NotNull String upsourceUrl) {
    // Cached data is dropped only when a value actually changes, so repeated getInstance calls
    // with unchanged settings keep the cache.
    if (!projectId.equals(myProjectId) || !upsourceUrl.equals(myUpsourceUrl)) {
      myProjectId = projectId;
      myUpsourceUrl = upsourceUrl;

      dropCache();
    }
  }

  /**
   * After this, the next lookup of any revision asks the server again. Subscription records
   * removed from the map stay registered under this cache until it is disposed.
   */
  public void dropCache() {
    myVcsRevisionsCache.clear();
    myRepositoryLocation2NearestUpsourceRevision.clear();

    // Cached server replies are inapplicable anymore
    myUpsourceRevisionsCache = new SoftReference<Set<VcsRevisionId>>(null);
    myUpsourceReadyRevisionsCache = new SoftReference<Set<VcsRevisionId>>(null);
  }

  /**
   * Returns only the revision id and drops the latest-in-VCS flag. errorRef is overwritten by each
   * failing server call, so only the last error is reported, and a non-null revision can still
   * come with an error.
   */
  @Nullable
  public VcsRevisionId findSuitableUpsourceRevisionWithErrorReporting(@NotNull UpsourceConnector connector,
                                                                      @Nullable final VirtualFile file, @NotNull VcsCache vcsCache) {
    Ref<Throwable> errorRef = Ref.create();
    MyUpsourceRevisionInfo info = findSuitableUpsourceRevision(connector, file, vcsCache, errorRef);
    VcsRevisionId revisionId = info != null ? info.getVcsRevisionId() : null;

    Throwable error = errorRef.get();
    if (error != null) {
      Util.reportErrorNotification(myProject, "Upsource Request Error", error, LOG);
    }

    return revisionId;
  }

  /**
   * Server errors are discarded here. The result is null when the file belongs to no VcsCache.
   */
  @Nullable
  public MyUpsourceRevisionInfo findSuitableUpsourceRevisionForFile(@NotNull UpsourceConnector connector, @NotNull VirtualFile file) {
    VcsCache vcsCache = VcsCacheManager.getForFile(myProject, file);
    return vcsCache != null ? findSuitableUpsourceRevision(connector, file, vcsCache, Ref.<Throwable>create()) : null;
  }

  /**
   * Finds the latest vcs revision which exists and is ready in Upsource.
   *
   * @param file        null means whole vcs root
   * @param errorRef    receives an error reported while querying the Upsource server, if any
   */
  @Nullable
  public MyUpsourceRevisionInfo findSuitableUpsourceRevision(@NotNull UpsourceConnector connector,
                                                             @Nullable VirtualFile file,
                                                             @NotNull final VcsCache vcsCache,
                                                             @NotNull Ref<Throwable> errorRef) {
    // A null file searches the whole root: null is passed on to the VcsCache queries.
    File ioFile = file == null ? null : new File(file.getPath());

    VcsRevisionId latestVcsRevision = vcsCache.getLatestVcsRevisionId(ioFile);
    if (latestVcsRevision == null) return null;

    // Fast path: the head is ready, so the flag is true and no per-repository state is touched.
    if (revisionExistsAndReadyInUpsource(connector, latestVcsRevision, errorRef)) {
      return new MyUpsourceRevisionInfo(latestVcsRevision, true);
    }

    // Records are keyed by root path, so files under one root share a record. The record's stored
    // head is compared with the current latest revision before it is trusted.
    String repoLocation = vcsCache.getVcsRoot().getPath();
    synchronized (myRepositoryLocation2NearestUpsourceRevision) {
      // This lock is held for the whole search, including server calls, so concurrent searches run
      // one after another.
      MyNearestUpsourceRevisionInfo previous = myRepositoryLocation2NearestUpsourceRevision.get(repoLocation);

      // We have already found the nearest (to the current vcs head revision) revision which exists and is ready in upsource, and
      // during this session we have started subscription to be notified as soon as the revision preceding just found upsource revision
      // becomes ready
      if (previous != null && previous.myVcsRevisionId.equals(latestVcsRevision) &&
          !revisionExistsAndReadyInUpsource(connector, previous.myPrevUpsourceRevisionId, errorRef)) {
        //noinspection ConstantConditions
        return previous.myUpsourceRevisionId != null ? new MyUpsourceRevisionInfo(previous.myUpsourceRevisionId, false) : null;
      }

      // For a given head, the chain comes from the cache when possible, so repeated searches do
      // not reread VCS history.
      final List<VcsRevisionId> revisions = getVcsRevisionsWithCaching(vcsCache, ioFile, latestVcsRevision);
      // Example: chain [h, p1, p2], where h and p1 are not ready and p2 is ready, gives the pair
      // (p2, p1): p2 is returned and p1 is watched. If nothing is ready, it gives (null, p2). An
      // empty chain gives (null, null), and no record is stored.
      Pair<VcsRevisionId, VcsRevisionId> pair = findLatestRevisionInUpsource(connector, revisions, errorRef);
      final VcsRevisionId prevUpsourceRevision = pair.getFirst();
      final VcsRevisionId nextPreviousUpsourceRevision = pair.getSecond();

      // Disposing the old record also disposes the children registered under it, such as the
      // listenerRemover created in subscribeToNewIndexedRevision.
      if (previous != null) {
        Disposer.dispose(previous);
      }

      final MyNearestUpsourceRevisionInfo info;
      // A record and subscription exist only when there is a revision above the found one, or a
      // last chain element when none was ready.
      if (nextPreviousUpsourceRevision != null) {
        info = new MyNearestUpsourceRevisionInfo(latestVcsRevision, prevUpsourceRevision, nextPreviousUpsourceRevision);
        myRepositoryLocation2NearestUpsourceRevision.put(repoLocation, info);

        // The id is computed on the calling thread before hopping to the UI thread. It may be
        // null, in which case subscribeToNewIndexedRevision waits for new-revision events instead.
        final String upsourceRevisionId = connector.computeUpsourceRevisionId(myProjectId, nextPreviousUpsourceRevision);
        Util.invokeLater(new Runnable() {
          @Override
          public void run() {
            // The check prevents registering under a disposed parent when the cache goes away
            // before this deferred code runs.
            if (!Disposer.isDisposed(UpsourceRevisionsCache.this)) {
              Disposer.register(UpsourceRevisionsCache.this, info);
              subscribeToNewIndexedRevision(nextPreviousUpsourceRevision, upsourceRevisionId, info);
            }
          }
        });
      }

      // The flag is false because the result is older than the head.
      return prevUpsourceRevision != null ? new MyUpsourceRevisionInfo(prevUpsourceRevision, false) : null;
    }
  }

  /**
   * There are two paths. If the Upsource id is known, it subscribes to the indexed event directly.
   * Otherwise it waits for new-revision events until the id can be computed. Either way the
   * subscription lives no longer than the given disposable.
   */
  private void subscribeToNewIndexedRevision(@NotNull final VcsRevisionId revisionId, @Nullable String upsourceRevisionId,
                                             @NotNull Disposable disposable) {
    // Both a triggered event and a resubscription call revisionIndexed, so a state change missed
    // while unsubscribed still causes a recheck.
    final UpsourceEventListener<Void> listener = new UpsourceEventListener<Void>() {
      @Override
      public void onEventTriggered(@Nullable Void event) {
        revisionIndexed(revisionId);
      }

      @Override
      public void onResubscribed() {
        revisionIndexed(revisionId);
      }
    };

    UpsourceEventsManager eventsManager = UpsourceEventsManager.getInstance(myProject);
    // Nothing is subscribed if there is no events manager, or if the record was already disposed,
    // for example replaced by a newer search.
    if (eventsManager == null || DisposableUtilities.isDisposed(disposable)) return;

    if (upsourceRevisionId != null) {
      eventsManager.addListener(new RevisionIndexedEventDescriptor(Collections.singletonList(upsourceRevisionId), null),
                                listener, disposable);
      return;
    }

    // addedFlagRef makes the indexed-event subscription happen once. listenerRemover is an empty
    // Disposable that only bounds the new-revisions listener. It is a child of the record, so it
    // ends on success or when the record is disposed.
    final Ref<Boolean> addedFlagRef = Ref.create(false);
    final Disposable listenerRemover = new Disposable() {
      @Override
      public void dispose() {
      }
    };
    Disposer.register(disposable, listenerRemover);

    eventsManager.addListener(NewRevisionsEventDescriptor.INSTANCE, new UpsourceEventListener<Void>() {
      @Override
      public void onEventTriggered(@Nullable Void param) {
        tryToAddRevisionIndexedListener(revisionId, listener, addedFlagRef, disposable, listenerRemover);
      }

      @Override
      public void onResubscribed() {
        tryToAddRevisionIndexedListener(revisionId, listener, addedFlagRef, disposable, listenerRemover);
      }
    }, listenerRemover);
  }

  /**
   * Only the all-revisions set is changed. The revision was not ready, so the ready set does not
   * hold it, and the next lookup misses both sets and asks the server. Listeners are then told to
   * search again.
   */
  private void revisionIndexed(@NotNull VcsRevisionId revisionId) {
    synchronized (myUpsourceRevisionsCacheLock) {
      // Forget the revision so that its state is requested from the server again
      Set<VcsRevisionId> upsourceRevisions = SoftReference.dereference(myUpsourceRevisionsCache);
      if (upsourceRevisions != null) {
        upsourceRevisions.remove(revisionId);
      }
    }
    
    fireSuitableRevisionsChanged();
  }

  /**
   * Reads the project id fresh from settings, not from myProjectId, and does nothing when it is
   * null or empty. The flag is checked early and again on the UI thread, because several pooled
   * computations from successive events can be in flight at once.
   */
  private void tryToAddRevisionIndexedListener(@NotNull final VcsRevisionId vcsRevisionId,
                                               @NotNull final UpsourceEventListener<Void> listener,
                                               @NotNull final Ref<Boolean> addedFlagRef, @NotNull final Disposable disposable,
                                               @NotNull final Disposable disposeWhenSuccess) {
    if (Boolean.TRUE.equals(addedFlagRef.get())) return;

    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    final String projectId = settings != null ? settings.getProjectId() : null;
    if (projectId == null || projectId.isEmpty()) return;

    AuthManager.getUpsourceConnector(myProject, connector -> {
      if (connector == null) return;

      // Computing the Upsource revision id off the UI thread
      Util.executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          final String upsourceRevisionId = connector.computeUpsourceRevisionId(projectId, vcsRevisionId);
          // A null id means Upsource still does not know the revision. Nothing changes, and the
          // next new-revisions event retries.
          if (upsourceRevisionId != null) {
            Util.invokeLater(new Runnable() {
              @Override
              public void run() {
                if (!Boolean.TRUE.equals(addedFlagRef.get())) {
                  addedFlagRef.set(true);
                  // Disposing this first stops the new-revisions listener before the direct
                  // subscription is added.
                  Disposer.dispose(disposeWhenSuccess);

                  UpsourceEventsManager eventsManager = UpsourceEventsManager.getInstance(myProject);
                  if (eventsManager != null && !DisposableUtilities.isDisposed(disposable)) {
                    eventsManager.addListener(new RevisionIndexedEventDescriptor(Collections.singletonList(upsourceRevisionId), null),
                                              listener, disposable);
                  }
                }
              }
            });
          }
        }
      });
    }, true);
  }

  /**
   * Example: with cached chains [[a, b, c]] and head a, the cached list itself is returned. With
   * head d, 50 revisions are read from VCS and appended as a new chain. Adding an eleventh chain
   * drops the oldest.
   */
  @NotNull
  private List<VcsRevisionId> getVcsRevisionsWithCaching(@NotNull VcsCache vcsCache,
                                                         @Nullable File file,
                                                         @Nullable VcsRevisionId latestVcsRevisionId) {
    synchronized (myVcsRevisionsCache) {
      String repoLocation = vcsCache.getVcsRoot().getPath();
      List<List<VcsRevisionId>> revisionChains = latestVcsRevisionId != null ? SoftReference.dereference(myVcsRevisionsCache.get(
        repoLocation)) : null;

      if (revisionChains != null) {
        for (List<VcsRevisionId> revisions : revisionChains) {
          if (!revisions.isEmpty() && revisions.get(0).equals(latestVcsRevisionId)) {
            return revisions;
          }
        }
      }

      List<VcsRevisionId> result = vcsCache.getVcsRevisionIdsFromHead(file, 50);
      if (!result.isEmpty()) {
        if (revisionChains == null) {
          revisionChains = new ArrayList<List<VcsRevisionId>>();
          myVcsRevisionsCache.put(repoLocation, new SoftReference<List<List<VcsRevisionId>>>(revisionChains));
        }

        revisionChains.add(result);
        // Chains are appended at the end, so index 0 is the oldest. The size therefore never
        // exceeds 10.
        if (revisionChains.size() > 10) {   // keep only the most recent chains
          revisionChains.remove(0);
        }
      }

      return result;
    }
  }

  /**
   * Walks the chain in order and stops at the first ready revision, returning it with the element
   * just before it. Each uncached revision costs one server call, so up to 50 calls can be made.
   */
  @NotNull
  private Pair<VcsRevisionId, VcsRevisionId> findLatestRevisionInUpsource(@NotNull UpsourceConnector connector, @NotNull List<VcsRevisionId> revisions, @NotNull Ref<Throwable> errorRef) {
    VcsRevisionId prevRevision = null;

    for (VcsRevisionId revisionNumber : revisions) {
      if (revisionExistsAndReadyInUpsource(connector, revisionNumber, errorRef)) {
        return Pair.create(revisionNumber, prevRevision);
      }

      prevRevision = revisionNumber;
    }

    return Pair.create(null, prevRevision);
  }

  private boolean revisionExistsAndReadyInUpsource(@NotNull UpsourceConnector connector, @NotNull VcsRevisionId revisionId,
                                                   @NotNull Ref<Throwable> errorRef) {
    // Only READY counts here. A revision that exists with state NONE makes this false.
    return getRevisionStateInUpsource(connector, revisionId, errorRef) == UpsourceRevisionState.READY;
  }

  /**
   * This method communicates with Upsource server if an argument is not in cache currently.
   *
   * @return {@code null} if the revision wasn't found in Upsource, otherwise the state of the revision in Upsource
   */
  @Nullable
  private UpsourceRevisionState getRevisionStateInUpsource(@NotNull UpsourceConnector connector, @NotNull final VcsRevisionId vcsRevisionId,
                                                           @NotNull Ref<Throwable> errorRef) {
    // Lets a cancelled progress indicator abort a long walk by throwing before each lookup.
    ProgressManager.checkCanceled();

    String projectId = myProjectId;
    // An unassociated project reports every revision as not found, with no server call.
    if (projectId.isEmpty()) return null;

    synchronized (myUpsourceRevisionsCacheLock) {
      Set<VcsRevisionId> cachedRevisions = SoftReference.dereference(myUpsourceReadyRevisionsCache);
      if (cachedRevisions != null && cachedRevisions.contains(vcsRevisionId)) return UpsourceRevisionState.READY;

      cachedRevisions = SoftReference.dereference(myUpsourceRevisionsCache);
      // A revision in the all-revisions set but not in the ready set is known to exist but not be
      // ready.
      if (cachedRevisions != null && cachedRevisions.contains(vcsRevisionId)) return UpsourceRevisionState.NONE;
    }

    // Server errors are delivered through errorRef. Only the first list of the reply and its first
    // descriptor are used.
    Map<String, List<RevisionDescriptorAndProjectId>> revisionForId =
      connector.findFullCommits(projectId, Collections.singletonList(vcsRevisionId), errorRef::set);
    List<RevisionDescriptorAndProjectId> list = revisionForId.isEmpty() ? null : revisionForId.values().iterator().next();
    RevisionDescriptor revisionDescriptor =
      (list == null || list.isEmpty()) ? null : list.get(0).getRevisionDescriptor();

    // "Not found" is not cached, so a missing revision is queried again on each lookup. It is
    // logged at debug level, wrapped in an exception for the stack trace.
    if (revisionDescriptor == null) {
      LOG.debug(new Exception(UpsourceBundle.message("cannot.find.commit.in.upsource",
                                                     UpsourceRevisionsUtil.INSTANCE.shortenCommitId(vcsRevisionId.getCommitId()))));
      return null;
    }

    UpsourceRevisionState state = revisionDescriptor.getState();
    synchronized (myUpsourceRevisionsCacheLock) {
      Set<VcsRevisionId> revisions = SoftReference.dereference(myUpsourceRevisionsCache);
      // The set is recreated when the soft reference was cleared or reset by dropCache.
      if (revisions == null) {
        myUpsourceRevisionsCache = new SoftReference<Set<VcsRevisionId>>(revisions = new HashSet<VcsRevisionId>());
      }
      revisions.add(vcsRevisionId);

      // A null state is recorded only in the all-revisions set.
      if (state != null && state != UpsourceRevisionState.NONE) {
        revisions = SoftReference.dereference(myUpsourceReadyRevisionsCache);
        if (revisions == null) {
          myUpsourceReadyRevisionsCache = new SoftReference<Set<VcsRevisionId>>(revisions = new HashSet<VcsRevisionId>());
        }
        revisions.add(vcsRevisionId);
      }
    }

    return state;
  }

  /**
   * An empty input counts as existing. Example: for [a, b] where only a is known, 1 is not equal
   * to 2, so the result is false. Duplicates are checked and counted once per occurrence, so the
   * sizes stay comparable.
   */
  public boolean revisionsExistInUpsource(@NotNull UpsourceConnector connector, @NotNull Collection<VcsRevisionId> revisionIds) {
    if (revisionIds.isEmpty()) {
      return true;
    }
    Collection<VcsRevisionId> cachedRevisions = getRevisionsExistingInUpsource(connector, revisionIds);
    return cachedRevisions.size() == revisionIds.size();
  }

  /**
   * Keeps the input order and discards server errors, with one server call per uncached id.
   */
  @NotNull
  public List<VcsRevisionId> getRevisionsExistingInUpsource(@NotNull UpsourceConnector connector,
                                                            @NotNull Collection<VcsRevisionId> revisionIds) {
    if (revisionIds.isEmpty()) {
      return Collections.emptyList();
    }

    List<VcsRevisionId> result = new ArrayList<VcsRevisionId>();
    for (VcsRevisionId id : revisionIds) {
      if (revisionExistsInUpsource(connector, id)) {
        result.add(id);
      }
    }
    return result;
  }

  /**
   * Any state, including NONE, counts as existing. Only a missing descriptor or an empty project
   * id returns false.
   */
  public boolean revisionExistsInUpsource(@NotNull UpsourceConnector connector, @NotNull VcsRevisionId vcsRevisionId) {
    return getRevisionStateInUpsource(connector, vcsRevisionId, Ref.<Throwable>create()) != null;
  }

  /**
   * Nothing to release here. Cleanup happens through the children registered under this object.
   */
  @Override
  public void dispose() {
  }

  public void addSuitableRevisionsChangedListener(@NotNull Runnable runnable) {
    mySuitableRevisionsChangedListeners.add(runnable);
  }                   
  
  /**
   * Listeners always run on the UI thread, whichever thread fired the change.
   */
  private void fireSuitableRevisionsChanged() {
    Util.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        for (Runnable listener : mySuitableRevisionsChangedListeners) {
          listener.run();
        }
      }
    });
  }

  /**
   * Stores the head at search time, the ready revision found or null, and the revision just above
   * it whose readiness is awaited. It also serves as the Disposable parent of that subscription.
   */
  private static class MyNearestUpsourceRevisionInfo implements Disposable {
    @NotNull final VcsRevisionId myVcsRevisionId;
    @Nullable final VcsRevisionId myUpsourceRevisionId;
    @NotNull final VcsRevisionId myPrevUpsourceRevisionId;

    private MyNearestUpsourceRevisionInfo(@NotNull VcsRevisionId vcsRevisionId,
                                          @Nullable VcsRevisionId upsourceRevisionId,
                                          @NotNull VcsRevisionId prevUpsourceRevisionId) {
      myVcsRevisionId = vcsRevisionId;
      myUpsourceRevisionId = upsourceRevisionId;
      myPrevUpsourceRevisionId = prevUpsourceRevisionId;
    }

    @Override
    public void dispose() {
    }
  }

  /**
   * A search result: the ready revision and whether it is the current head, which is true only on
   * the fast path of findSuitableUpsourceRevision.
   */
  public static class MyUpsourceRevisionInfo {
    @NotNull
    private final VcsRevisionId myVcsRevisionId;
    private final boolean myLatestInVcs;

    public MyUpsourceRevisionInfo(@NotNull VcsRevisionId vcsRevisionId, boolean latestInVcs) {
      myVcsRevisionId = vcsRevisionId;
      myLatestInVcs = latestInVcs;
    }

    @NotNull
    public VcsRevisionId getVcsRevisionId() {
      return myVcsRevisionId;
    }

    public boolean isLatestInVcs() {
      return myLatestInVcs;
    }
  }
}
