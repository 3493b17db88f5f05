/*
 * Caches answers from an UpsourceClient in memory, mostly in per-project buckets that are held
 * through soft references so the garbage collector can drop them. Most public lookups check the
 * cache while holding one shared lock, release it to call the client, then take the lock again to
 * store the result. Two threads can therefore both miss, both load, and the later store wins.
 * Commit lookups serve what the project bucket already holds and send only the remaining commits
 * to the server. Link patterns are built from the full project descriptor into regexes that turn
 * issue and review ids in HTML text into links.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.reference.SoftReference;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceClientCache {
  private final static Logger LOG = Logger.getInstance(UpsourceClientCache.class);

  @NotNull private final UpsourceClient myClient;

  /**
   * Maps a project id to its bucket. An entry whose referent was collected reads as absent through
   * getPerProjectCache, and getOrCreateProjectCache replaces it with a fresh, empty bucket.
   */
  private final Map<String, SoftReference<MyPerProjectCache>> myPerProjectCaches = new HashMap<>();
  /**
   * User infos are cached across projects, each value behind its own soft reference.
   */
  private final Map<String, SoftReference<FullUserInfo>> myUserInfoCache = new HashMap<>();
  /**
   * Guards every map and field of this class and of each MyPerProjectCache. The nested
   * synchronized blocks on it are legal because Java monitors are reentrant.
   */
  private final Object myLock = new Object();
  /**
   * Held strongly and never cleared here. A stored null only means the next call asks the server
   * again.
   */
  private String myCurrentUserId;
  private CurrentUserInfo myCurrentUserInfo;

  public UpsourceClientCache(@NotNull UpsourceClient client) {
    myClient = client;
  }

  /**
   * Runs the private findFullCommits with upToDateStateNeeded false, so a cached descriptor in any
   * state counts as a hit. Each descriptor is then reduced to its id, its project id and a
   * VcsRevisionId rebuilt from it, and the keys of the full result are kept.
   */
  public Map<String, List<FindCommitShortResult>> findShortCommits(@Nullable final String projectId,
                                                                   @NotNull final List<VcsRevisionId> commits,
                                                                   @NotNull Consumer<Throwable> errorConsumer) {
    // An empty request returns at once, without a server call.
    if (commits.isEmpty()) {
      return Collections.emptyMap();
    }

    final Map<String, List<RevisionDescriptorAndProjectId>> map = findFullCommits(projectId, commits, false, errorConsumer);
    final Map<String, List<FindCommitShortResult>> result = new HashMap<String, List<FindCommitShortResult>>();
    for (Map.Entry<String, List<RevisionDescriptorAndProjectId>> entry : map.entrySet()) {
      result.put(entry.getKey(), ContainerUtil.map(entry.getValue(), descriptorAndProjectId -> {
        final RevisionDescriptor rd = descriptorAndProjectId.getRevisionDescriptor();
        return new FindCommitShortResult(rd.getId(), descriptorAndProjectId.getProjectId(), VcsRevisionId.Companion.create(rd));
      }));
    }
    return result;
  }

  /**
   * Passes true, so only cached descriptors whose state is INDEXED are served from the cache.
   * Commits cached in any other state are asked for again, so callers see their current state.
   */
  @NotNull
  public Map<String, List<RevisionDescriptorAndProjectId>> findFullCommits(@Nullable final String projectId,
                                                                           @NotNull List<VcsRevisionId> commits,
                                                                           @NotNull Consumer<Throwable> errorConsumer) {
    return findFullCommits(projectId, commits, true, errorConsumer);
  }

  @NotNull
  private Map<String, List<RevisionDescriptorAndProjectId>> findFullCommits(@Nullable final String projectId,
                                                                            @NotNull List<VcsRevisionId> commits,
                                                                            boolean upToDateStateNeeded,
                                                                            @NotNull Consumer<Throwable> errorConsumer) {
    if (commits.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, List<RevisionDescriptorAndProjectId>> result = new HashMap<String, List<RevisionDescriptorAndProjectId>>();
    // Hits are added to result, and only the commits still missing come back. With a null or empty
    // projectId nothing is served from the cache.
    final List<VcsRevisionId> leftCommits = fillResultsFromCache(projectId, commits, upToDateStateNeeded, result);

    // Each remaining commit goes out as CommitData carrying the requested projectId, which may be
    // null.
    final Map<String, List<RevisionDescriptorAndProjectId>> map =
      myClient.getRevisionsClient().findCommits(ContainerUtil.map(leftCommits, localId -> {
        return new CommitData(localId.getCommitId(), projectId, localId.getCommitTime());
      }), errorConsumer);

    // Server results are stored under the project id each descriptor reports, so a query with no
    // project id still fills the per-project buckets.
    if (!map.isEmpty()) {
      cacheResults(map);
    }

    // A key present both in the cache hits and in the server map ends up with the server's list.
    result.putAll(map);

    return result;
  }

  /**
   * Keys each descriptor by a VcsRevisionId created from it, and a newer descriptor for the same
   * id replaces the older one. This is how state changes reach the cache.
   */
  private void cacheResults(@NotNull Map<String, List<RevisionDescriptorAndProjectId>> map) {
    synchronized (myLock) {
      for (List<RevisionDescriptorAndProjectId> list : map.values()) {
        for (RevisionDescriptorAndProjectId o : list) {
          final String projectId = o.getProjectId();
          final RevisionDescriptor rd = o.getRevisionDescriptor();
          getOrCreateProjectCache(projectId).myRevisionsCache.put(VcsRevisionId.Companion.create(rd), rd);
        }
      }
    }
  }

  /**
   * indexedOnly receives the caller's upToDateStateNeeded flag. The caller's list is copied, and
   * hits are removed from the copy, so the list passed in is never changed.
   */
  @NotNull
  private List<VcsRevisionId> fillResultsFromCache(@Nullable String projectId,
                                                   @NotNull List<VcsRevisionId> commits,
                                                   boolean indexedOnly,
                                                   @NotNull Map<String, List<RevisionDescriptorAndProjectId>> result) {
    if (projectId == null || projectId.isEmpty()) {
      return commits;
    }

    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      if (perProjectCache == null) {
        return commits;
      }

      final List<VcsRevisionId> leftCommits = new ArrayList<VcsRevisionId>(commits);
      final Iterator<VcsRevisionId> it = leftCommits.iterator();
      while (it.hasNext()) {
        final VcsRevisionId commit = it.next();
        // The lookup key is rebuilt from the commit id and the commit time.
        final RevisionDescriptor rd = perProjectCache.myRevisionsCache.get(VcsRevisionId.Companion.create(commit.getCommitId(),
                                                                                                          commit.getCommitTime()));
        // Example: a descriptor cached in a state other than INDEXED stays in leftCommits when
        // indexedOnly is true, and is taken as a hit when it is false.
        if (rd != null && (rd.getState() == UpsourceRevisionState.INDEXED || !indexedOnly)) {
          // Hits are grouped by descriptor id, so commits that share one id append to one list.
          final List<RevisionDescriptorAndProjectId> list = result.computeIfAbsent(rd.getId(), k -> new ArrayList<>());
          list.add(new RevisionDescriptorAndProjectId(rd, projectId));
          it.remove();
        }
      }
      return leftCommits;
    }
  }

  /**
   * Keyed by the pair (revisionId, fileId). The text sits behind a soft reference inside a soft
   * bucket, so either level may vanish. A null load is not cached, so the next call retries it.
   * Load errors are only logged.
   */
  @Nullable
  public String getFileContent(@NotNull String projectId, @NotNull String revisionId, @NotNull String fileId) {
    final Pair<String, String> key = Pair.create(revisionId, fileId);
    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      final String cachedText = perProjectCache == null ? null : SoftReference.dereference(perProjectCache.myFileContentCache.get(key));
      if (cachedText != null) {
        return cachedText;
      }
    }

    final String text = myClient.loadFileContent(projectId, revisionId, fileId, new LoggingThrowableConsumer(LOG));
    if (text != null) {
      synchronized (myLock) {
        getOrCreateProjectCache(projectId).myFileContentCache.put(key, new SoftReference<String>(text));
      }
    }
    return text;
  }

  /**
   * Returns null when the project was never cached or when its bucket has been collected.
   */
  @Nullable
  private MyPerProjectCache getPerProjectCache(@NotNull String projectId) {
    synchronized (myLock) {
      return SoftReference.dereference(myPerProjectCaches.get(projectId));
    }
  }

  /**
   * The strong reference returned keeps the bucket alive while the caller uses it.
   */
  @NotNull
  private MyPerProjectCache getOrCreateProjectCache(@NotNull String projectId) {
    synchronized (myLock) {
      MyPerProjectCache perProjectCache = SoftReference.dereference(myPerProjectCaches.get(projectId));
      if (perProjectCache == null) {
        perProjectCache = new MyPerProjectCache(projectId);
        myPerProjectCaches.put(projectId, new SoftReference<>(perProjectCache));
      }
      return perProjectCache;
    }
  }

  /**
   * Returns null when the server did not return that id.
   */
  @Nullable
  public FullUserInfo getUserInfo(@NotNull String userId, @NotNull Consumer<Throwable> errorConsumer) {
    return getUserInfos(Collections.singleton(userId), errorConsumer).get(userId);
  }

  @NotNull
  public Map<String, FullUserInfo> getUserInfos(@NotNull Collection<String> userIds, @NotNull Consumer<Throwable> errorConsumer) {
    if (userIds.isEmpty()) {
      return Collections.emptyMap();
    }
    else {
      // Removing duplicates means each id is looked up and requested only once.
      final Collection<String> uniqueUserIds = new HashSet<String>(userIds);
      final Map<String, FullUserInfo> result = new HashMap<String, FullUserInfo>();
      final List<String> unknownUserIds = new ArrayList<String>();
      synchronized (myLock) {
        for (String userId : uniqueUserIds) {
          final FullUserInfo info = SoftReference.dereference(myUserInfoCache.get(userId));
          if (info != null) {
            result.put(userId, info);
          }
          else {
            unknownUserIds.add(userId);
          }
        }
      }

      // Every id was cached, so the server is not called.
      if (unknownUserIds.isEmpty()) {
        return result;
      }

      // Ids the server leaves out stay missing from the result and uncached, so they are requested
      // again on the next call.
      final Map<String, FullUserInfo> newUserInfos = myClient.loadUserInfos(unknownUserIds, errorConsumer);
      result.putAll(newUserInfos);

      synchronized (myLock) {
        for (Map.Entry<String, FullUserInfo> entry : newUserInfos.entrySet()) {
          myUserInfoCache.put(entry.getKey(), new SoftReference<FullUserInfo>(entry.getValue()));
        }
      }

      return result;
    }
  }

  /**
   * Always asks the server. Both maps get the same entries, and with duplicate project ids the
   * last descriptor wins. An empty answer returns early and leaves the cache as it is.
   */
  @NotNull
  public Map<String, UpsourceProjectDescriptor> loadAllProjects(@NotNull Consumer<Throwable> errorConsumer) {
    final List<UpsourceProjectDescriptor> descriptors = myClient.loadProjectDescriptors(errorConsumer);
    if (descriptors.isEmpty()) {
      return Collections.emptyMap();
    }
    else {
      final Map<String, UpsourceProjectDescriptor> result = new HashMap<String, UpsourceProjectDescriptor>();
      final Map<String, UpsourceProjectDescriptor> projectId2Descriptor = new HashMap<String, UpsourceProjectDescriptor>();
      for (UpsourceProjectDescriptor descriptor : descriptors) {
        projectId2Descriptor.put(descriptor.getProjectId(), descriptor);
        result.put(descriptor.getProjectId(), descriptor);
      }

      // With clearFirst true, descriptors of projects missing from this list are dropped from
      // their buckets.
      cacheProjectDescriptors(projectId2Descriptor, true);
      return result;
    }
  }

  /**
   * Serves a cached full descriptor if one exists. Otherwise it loads one, caches it only when it
   * is not null, and returns it. loadExternalLinkPatterns catches the declared
   * UnsupportedOperationException.
   */
  @Nullable
  public FullProjectDescriptor loadFullProjectDescriptor(@NotNull String projectId, @NotNull Consumer<Throwable> errorConsumer) throws UnsupportedOperationException {
    synchronized (myLock) {
      FullProjectDescriptor descriptor = getPerProjectCache(projectId) == null ? null
                                           : getPerProjectCache(projectId).myFullProjectDescriptor;
      if (descriptor != null) return descriptor;
    }
    final FullProjectDescriptor descriptor = myClient.loadFullProjectInfo(projectId, errorConsumer);
    if (descriptor == null) {
      return null;
    }

    synchronized (myLock) {

      getOrCreateProjectCache(projectId).myFullProjectDescriptor = descriptor;
    }
    return descriptor;
  }

  /**
   * Example: for ids [a, b, c] with only a cached, b and c are requested one call each. If c comes
   * back null, the result holds a and b.
   */
  @NotNull
  public Map<String, UpsourceProjectDescriptor> loadProjectDescriptors(@NotNull Collection<String> projectIds,
                                                                       @NotNull Consumer<Throwable> errorConsumer) {
    if (projectIds.isEmpty()) {
      return Collections.emptyMap();
    }

    final Map<String, UpsourceProjectDescriptor> cached = getCachedProjectDescriptors(projectIds);
    final Collection<String> projectIdsLeft = ContainerUtil.subtract(projectIds, cached.keySet());
    if (projectIdsLeft.isEmpty()) {
      return cached;
    }

    final Map<String, UpsourceProjectDescriptor> result = new HashMap<String, UpsourceProjectDescriptor>();
    for (String projectId : projectIdsLeft) {
      final UpsourceProjectDescriptor descriptor = myClient.loadProjectInfo(projectId, errorConsumer);
      if (descriptor != null) {
        result.put(projectId, descriptor);
      }
    }

    // clearFirst is false, so this only adds descriptors. The cached ones are merged in
    // afterwards.
    cacheProjectDescriptors(result, false);
    result.putAll(cached);

    return result;
  }

  /**
   * An empty map returns before any clearing, so an empty load never wipes the cache. With
   * clearFirst, the descriptor is set to null in every live bucket before the new ones are stored,
   * and the other data in those buckets is kept.
   */
  private void cacheProjectDescriptors(@NotNull Map<String, UpsourceProjectDescriptor> projectId2Descriptor, boolean clearFirst) {
    synchronized (myLock) {
      if (projectId2Descriptor.isEmpty()) {
        return;
      }

      if (clearFirst) {
        for (SoftReference<MyPerProjectCache> ref : myPerProjectCaches.values()) {
          final MyPerProjectCache perProjectCache = SoftReference.dereference(ref);
          if (perProjectCache != null) {
            perProjectCache.myProjectDescriptor = null;
          }
        }
      }

      for (Map.Entry<String, UpsourceProjectDescriptor> entry : projectId2Descriptor.entrySet()) {
        getOrCreateProjectCache(entry.getKey()).myProjectDescriptor = entry.getValue();
      }
    }
  }

  /**
   * Reads only the cache and never calls the server. A project is included only if its bucket is
   * alive and holds a descriptor.
   */
  @NotNull
  public Map<String, UpsourceProjectDescriptor> getCachedProjectDescriptors(@NotNull Collection<String> projectIds) {
    if (projectIds.isEmpty()) {
      return Collections.emptyMap();
    }

    synchronized (myLock) {
      Map<String, UpsourceProjectDescriptor> result = new HashMap<String, UpsourceProjectDescriptor>();
      for (String projectId : projectIds) {
        UpsourceProjectDescriptor descriptor = getPerProjectCache(projectId)==null ? null : getPerProjectCache(projectId).myProjectDescriptor;
        if (descriptor != null) {
          result.put(projectId, descriptor);
        }
      }

      return result;
    }
  }

  /**
   * Prefers the id from getCurrentUserInfo, which may itself call the server. Only when that gives
   * null does it fall back to the cached id, and then to loadCurrentUserId.
   */
  @Nullable
  public String getSomeOfCurrentUserIds(@NotNull Consumer<Throwable> errorConsumer) {
    final CurrentUserInfo info = getCurrentUserInfo(errorConsumer);
    if (info != null) return info.getUserId();
    synchronized (myLock) {
      if (myCurrentUserId != null) return myCurrentUserId;
    }

    final String currentUserId = myClient.loadCurrentUserId(errorConsumer);
    synchronized (myLock) {
      myCurrentUserId = currentUserId;
      return myCurrentUserId;
    }
  }

  /**
   * A null result is stored, but the check tests for a non-null value, so a failed load is retried
   * on the next call.
   */
  @Nullable
  public CurrentUserInfo getCurrentUserInfo(@NotNull Consumer<Throwable> errorConsumer) {
    synchronized (myLock) {
      if (myCurrentUserInfo != null) return myCurrentUserInfo;
    }

    final CurrentUserInfo currentUserInfo = myClient.loadCurrentUserInfo(errorConsumer);
    synchronized (myLock) {
      myCurrentUserInfo = currentUserInfo;
      return myCurrentUserInfo;
    }
  }

  /**
   * Uses upToDateStateNeeded false, so a cached descriptor in any state is enough, and errors are
   * only logged. Returns the id of the first descriptor in the first list the map's iterator
   * yields, or null when nothing is found.
   */
  public String computeUpsourceRevisionId(
      @NotNull String projectId, @NotNull VcsRevisionId vcsRevisionId) {
    final Map<String, List<RevisionDescriptorAndProjectId>> revisions =
        findFullCommits(projectId, Collections.singletonList(vcsRevisionId), false, new LoggingThrowableConsumer(LOG));
    if (revisions.isEmpty()) {
      return null;
    }
    final List<RevisionDescriptorAndProjectId> list = revisions.values().iterator().next();
    return list.isEmpty() ? null : list.get(0).getRevisionDescriptor().getId();
  }

  /**
   * Cached per project, keyed by the full stacktrace text, and the cached list instance itself is
   * returned. Empty results are not cached, so they are looked up again.
   */
  @NotNull
  public List<RevisionDescriptor> getMatchingRevisionsForStacktrace(@NotNull String projectId,
                                                                    @NotNull String stacktrace,
                                                                    @NotNull Consumer<Throwable> errorConsumer) {
    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      if (perProjectCache != null) {
        final List<RevisionDescriptor> matchingRevisions = perProjectCache.myMatchingRevisionsForStacktrace.get(stacktrace);
        if (matchingRevisions != null) {
          return matchingRevisions;
        }
      }
    }

    final List<RevisionDescriptor> revisions =
      myClient.getAnalyzeStacktraceClient().findRevisionsForStacktrace(projectId, stacktrace, errorConsumer);
    if (!revisions.isEmpty()) {
      synchronized (myLock) {
        final MyPerProjectCache perProjectCache = getOrCreateProjectCache(projectId);
        perProjectCache.myMatchingRevisionsForStacktrace.put(stacktrace, revisions);
      }
    }

    return revisions;
  }

  /**
   * Keyed by the pair (stacktrace, revisionId). Results of type
   * StacktraceInContextOfRevision.Empty are not cached, so such lookups reach the server each
   * time.
   */
  @Nullable
  public StacktraceInContextOfRevision getStacktraceInContextOfRevision(@NotNull String projectId,
                                                                        @NotNull String stacktrace,
                                                                        @NotNull String revisionId,
                                                                        @NotNull Consumer<Throwable> errorConsumer) {
    final Pair<String, String> key = Pair.create(stacktrace, revisionId);
    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      if (perProjectCache != null) {
        final StacktraceInContextOfRevision stacktraceInContextOfRevision = perProjectCache.myStacktraceInContextOfRevision.get(key);
        if (stacktraceInContextOfRevision != null) {
          return stacktraceInContextOfRevision;
        }
      }
    }

    final StacktraceInContextOfRevision stacktraceInContextOfRevision =
      myClient.getAnalyzeStacktraceClient().getStacktraceInContextOfRevision(projectId, stacktrace, revisionId, errorConsumer);
    if (!(stacktraceInContextOfRevision instanceof StacktraceInContextOfRevision.Empty)) {
      synchronized (myLock) {
        final MyPerProjectCache perProjectCache = getOrCreateProjectCache(projectId);
        perProjectCache.myStacktraceInContextOfRevision.put(key, stacktraceInContextOfRevision);
      }
    }

    return stacktraceInContextOfRevision;
  }

  /**
   * A cache entry records the limit that was asked for when it was loaded, and it counts as a hit
   * only for a limit no larger than that. The server is always asked for 300 changes, and the list
   * returned is not cut to limit.
   */
  @NotNull
  public List<RevisionChangeDescriptor> getRevisionChanges(@NotNull String projectId, @NotNull String upsourceRevisionId, int limit) {
    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      final MyRevisionChangesCacheEntry cachedEntry =
        perProjectCache == null ? null : SoftReference.dereference(perProjectCache.myRevisionChangesCache.get(upsourceRevisionId));
      // Example: a first call with limit 50 loads up to 300 changes and stores limit 50. A later
      // call with 40 is a hit, while a call with 100 loads again.
      if (cachedEntry != null && (limit <= cachedEntry.myLimit)) {
        return cachedEntry.myChanges;
      }
    }

    final List<RevisionChangeDescriptor> changes =
      myClient.getRevisionsClient().loadRevisionChanges(projectId, upsourceRevisionId, 300, new LoggingThrowableConsumer(LOG));
    if (changes != null && !changes.isEmpty()) {
      synchronized (myLock) {
        getOrCreateProjectCache(projectId).myRevisionChangesCache
          .put(upsourceRevisionId, new SoftReference<>(new MyRevisionChangesCacheEntry(changes, limit)));
      }
    }
    // A null or empty load is not cached and gives an empty list.
    return changes != null ? changes : Collections.emptyList();
  }

  /**
   * Resolves the charset name in the project descriptor, which may come from the cache or from the
   * server through loadProjectDescriptors. Only a resolved charset is cached, so an unknown or
   * missing name is looked up again next time.
   */
  @Nullable
  public Charset getUpsourceCharset(@NotNull String projectId, @NotNull Consumer<Throwable> errorConsumer) {
    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      final Charset upsourceCharset = perProjectCache == null ? null : perProjectCache.myDefaultEffectiveCharset;
      if (upsourceCharset != null) return upsourceCharset;
    }

    final Map<String, UpsourceProjectDescriptor> map = loadProjectDescriptors(Collections.singletonList(projectId), errorConsumer);
    final UpsourceProjectDescriptor descriptor = map.get(projectId);
    final String upsourceCharsetName = descriptor == null ? null : descriptor.getDefaultEffectiveCharset();
    Charset upsourceCharset = null;
    // A null or empty name skips Charset.forName, and the method returns null.
    if (upsourceCharsetName != null && !upsourceCharsetName.isEmpty()) {
      try {
        upsourceCharset = Charset.forName(upsourceCharsetName);
      }
      catch (UnsupportedCharsetException ignored) {
      }
    }

    if (upsourceCharset != null) {
      synchronized (myLock) {
        getOrCreateProjectCache(projectId).myDefaultEffectiveCharset = upsourceCharset;
      }
    }
    return upsourceCharset;
  }

  /**
   * Serves the cached list, even an empty one. Otherwise it builds the list from the full
   * descriptor. When there is no descriptor, the empty list returned is not cached, so the next
   * call tries again.
   */
  @NotNull
  public List<ExternalLinkPattern> loadExternalLinkPatterns(@NotNull final String projectId, @NotNull Consumer<Throwable> errorConsumer) {
    synchronized (myLock) {
      final MyPerProjectCache perProjectCache = getPerProjectCache(projectId);
      final List<ExternalLinkPattern> patterns = perProjectCache == null ? null : perProjectCache.myExternalLinkPatterns;
      if (patterns != null) return patterns;
    }

    FullProjectDescriptor descriptor = null;
    try {
      descriptor = loadFullProjectDescriptor(projectId, errorConsumer);
    } catch (UnsupportedOperationException e) {
      // treated as no descriptor
    }
    if (descriptor == null) return Collections.emptyList();

    final List<ExternalLinkPattern> patterns = buildPatterns(descriptor);
    synchronized (myLock) {
      getOrCreateProjectCache(projectId).myExternalLinkPatterns = patterns;
    }
    return patterns;
  }

  /**
   * Joins issue tracker connections and external links into one list. Each link whose prefix and
   * url are both non-empty, and whose prefix holds "{}", yields a regex plus a replacement in
   * which "$1" stands for the matched digits. Example: prefix "ABC-{}" with url "x/{}" yields
   * \QABC-\E(\d+)\Q\E followed by the lookahead, with replacement "x/$1", so "ABC-42" maps to
   * "x/42".
   */
  @NotNull
  private List<ExternalLinkPattern> buildPatterns(@NotNull FullProjectDescriptor descriptor) {
    final List<ExternalLink> allExternalLinks =
      ContainerUtil.concat(descriptor.getIssueTrackerConnections(), descriptor.getExternalLinks());
    if (allExternalLinks.isEmpty()) {
      return Collections.emptyList();
    }
    else {
      final List<ExternalLinkPattern> result = new ArrayList<ExternalLinkPattern>();
      result.addAll(
        ContainerUtil.mapNotNull(allExternalLinks, externalLink -> {
          String prefix = externalLink.getPrefix();
          String url = externalLink.getUrl();
          if (!prefix.isEmpty() && !url.isEmpty()) {
            // substringBefore and substringAfter give null when the prefix has no "{}", and such a
            // link is dropped.
            String strBefore = StringUtil.substringBefore(prefix, "{}");
            String strAfter = StringUtil.substringAfter(prefix, "{}");
            if (strBefore != null && strAfter != null) {
              strBefore = Pattern.quote(strBefore);
              strAfter = Pattern.quote(strAfter);
              // The negative lookahead rejects a match that is followed by text with no '<' up to
              // a '>' (it sits inside a tag), or by text up to "</a>" (it is already link text).
              String pattern = strBefore + "(\\d+)" + strAfter + "(?![^<]*>|[^<]*</a>)";
              return new MyExternalLinkPattern(pattern, url.replace("{}", "$1"));
            }
            else {
              return null;
            }
          }
          else {
            return null;
          }
        })
      );
      // This step is reached only when at least one external link exists. Here "{}" becomes \d+,
      // but the rest of the review id pattern is not quoted, and the whole match becomes group 1.
      String reviewIdPrefix = descriptor.getCodeReviewIdPattern();
      if (!reviewIdPrefix.isEmpty()) {
        String pattern = "(" + reviewIdPrefix.replace("{}", "\\d+") + ")(?![^<]*>|[^<]*</a>)";
        // The review link is built with a "{}" placeholder, and the code expects the braces to
        // come back percent-encoded as %7B%7D, which it swaps for "$1".
        String reviewUrl = myClient.getInBrowserClient().getReviewLink(descriptor.getProjectId(), "{}").replace("%7B%7D", "$1");
        result.add(new MyExternalLinkPattern(pattern, reviewUrl));
      }
      return result;
    }
  }

  @Nullable
  public List<QueryAssistSuggestion> computeQueryAssistSuggestions(@NotNull String projectId,
                                                            @NotNull QueryAssistSearchContext context,
                                                            @NotNull String query,
                                                            int caret,
                                                            @NotNull Consumer<Throwable> errorConsumer) {
    // Creates the bucket if it is absent. getOrCreateProjectCache takes the lock itself, but the
    // QueryAssistCache call runs outside it, and that cache lives only as long as its bucket.
    final QueryAssistCache queryAssistCache = getOrCreateProjectCache(projectId).myQueryAssistCache;
    return queryAssistCache.computeSuggestions(context, query, caret, errorConsumer);
  }

  @Nullable
  public List<QueryAssistStyleRange> computeQueryAssistStyleRanges(@NotNull String projectId,
                                                            @NotNull QueryAssistSearchContext context,
                                                            @NotNull String query,
                                                            @NotNull Consumer<Throwable> errorConsumer) {
    // Goes through the same bucket creation as the suggestions call, sharing one QueryAssistCache
    // per project.
    final QueryAssistCache queryAssistCache = getOrCreateProjectCache(projectId).myQueryAssistCache;
    return queryAssistCache.computeStyleRanges(context, query, errorConsumer);
  }

  /**
   * Pairs a loaded change list with the limit the caller asked for, which getRevisionChanges
   * compares against later requests.
   */
  private static class MyRevisionChangesCacheEntry {
    @NotNull private final List<RevisionChangeDescriptor> myChanges;
    private final int myLimit;

    public MyRevisionChangesCacheEntry(@NotNull List<RevisionChangeDescriptor> changes, int limit) {
      myChanges = changes;
      myLimit = limit;
    }
  }

  /**
   * Not static, because its constructor hands the outer myClient to QueryAssistCache. Its mutable
   * fields are read and written only under the outer myLock.
   */
  private class MyPerProjectCache {
    private final Map<Pair<String, String>, SoftReference<String>> myFileContentCache = new HashMap<Pair<String, String>, SoftReference<String>>();
    /**
     * Values are held strongly, so they live as long as the bucket does.
     */
    private final Map<VcsRevisionId, RevisionDescriptor> myRevisionsCache = new HashMap<VcsRevisionId, RevisionDescriptor>();
    private final QueryAssistCache myQueryAssistCache;
    private UpsourceProjectDescriptor myProjectDescriptor;
    private FullProjectDescriptor myFullProjectDescriptor;
    private Charset myDefaultEffectiveCharset;
    private List<ExternalLinkPattern> myExternalLinkPatterns;
    private final Map<String, SoftReference<MyRevisionChangesCacheEntry>> myRevisionChangesCache =
      new HashMap<String, SoftReference<MyRevisionChangesCacheEntry>>();
    /**
     * Built with ContainerUtil.createSoftMap, so entries can be collected independently of the
     * bucket.
     */
    private final Map<String, List<RevisionDescriptor>> myMatchingRevisionsForStacktrace =
      ContainerUtil.createSoftMap();
    private final Map<Pair<String, String>, StacktraceInContextOfRevision> myStacktraceInContextOfRevision =
      ContainerUtil.createSoftMap();

    MyPerProjectCache(@NotNull String projectId) {
      myQueryAssistCache = new QueryAssistCache(projectId, myClient);
    }
  }

  /**
   * Compiles its regex lazily on the first getPattern call, case-insensitive and multiline. The
   * method is synchronized, so concurrent first calls compile it only once.
   */
  private static class MyExternalLinkPattern implements ExternalLinkPattern {
    @NotNull private final String myRegex;
    @NotNull private final String myUrlReplacement;
    private Ref<Pattern> myPatternRef;

    public MyExternalLinkPattern(@NotNull String regex, @NotNull String urlReplacement) {
      myRegex = regex;
      myUrlReplacement = urlReplacement;
    }

    @Override
    @NotNull
    public String getUrlReplacement() {
      return myUrlReplacement;
    }

    @Override
    @Nullable
    public synchronized Pattern getPattern() {
      if (myPatternRef == null) {
        // On a syntax error the exception is logged at debug level and myPatternRef stays null.
        // Each later call then tries to compile again and returns null.
        try {
          myPatternRef = Ref.create(Pattern.compile(myRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
        }
        catch (PatternSyntaxException e) {
          LOG.debug(e); // Suppress
        }
      }

      return myPatternRef == null ? null : myPatternRef.get();
    }
  }
}
