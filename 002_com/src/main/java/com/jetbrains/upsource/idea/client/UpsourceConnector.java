/*
 * Gives callers one entry point to an Upsource server: most lookups (charsets, revision ids, file
 * content, projects, users, commits, stacktraces, query assist) are handed to a
 * UpsourceClientCache built in the constructor around the same client, while user presence is
 * asked of the client directly. Project-name maps are derived from descriptor maps through the
 * static toProjectNamesMap. Feature checks compare an API version, computed on first use and then
 * kept in a field, against fixed minimums.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceConnector implements Disposable {
  @NotNull
  private final UpsourceClient myClient;
  @NotNull
  private final UpsourceClientCache myCache;
  @NotNull
  private final UpsourceAccessToken myAccessToken;
  /**
   * A value of -1 means the version has not been computed yet; getApiVersion replaces it on first
   * use, so it is computed again on each call only while the result stays -1.
   */
  private int myApiVersion = -1;

  public UpsourceConnector(@NotNull UpsourceClient client, @NotNull UpsourceAccessToken accessToken) {
    myClient = client;
    // The cache wraps the very client kept in myClient, so the cached lookups and the direct
    // presence request in getUserInfosWithPresence talk to the same server.
    myCache = new UpsourceClientCache(client);
    myAccessToken = accessToken;
  }

  @NotNull
  public UpsourceAccessToken getAccessToken() {
    return myAccessToken;
  }

  @Nullable
  public Charset getUpsourceCharset(@NotNull final String projectId, @NotNull Consumer<Throwable> errorConsumer){
    return myCache.getUpsourceCharset(projectId, errorConsumer);
  }

  public boolean commitExistsInUpsource(@NotNull String projectId, @NotNull VcsRevisionId vcsRevisionId) {
    // A commit counts as present exactly when the cache can map it to an Upsource revision id; a
    // null id means it was not found.
    return computeUpsourceRevisionId(projectId, vcsRevisionId) != null;
  }

  @Nullable
  public String computeUpsourceRevisionId(@NotNull String projectId, @NotNull VcsRevisionId vcsRevisionId) {
    return myCache.computeUpsourceRevisionId(projectId, vcsRevisionId);
  }

  @NotNull
  public UpsourceClient getClient() {
    return myClient;
  }

  @Override
  public void dispose() {
  }

  @Nullable
  public String getFileContent(@NotNull String projectId, @NotNull String revision, @NotNull String fileId) {
    return myCache.getFileContent(projectId, revision, fileId);
  }

  /**
   * @return id to descriptor map
   */
  @NotNull
  public Map<String, UpsourceProjectDescriptor> loadAllProjects(@NotNull final Consumer<Throwable> errorConsumer) {
    return myCache.loadAllProjects(errorConsumer);
  }

  /**
   * @return id to name map
   */
  @NotNull
  public Map<String, String> loadAllProjectNames(@NotNull final Consumer<Throwable> errorConsumer) {
    return toProjectNamesMap(loadAllProjects(errorConsumer));
  }

  @NotNull
  public static Map<String, String> toProjectNamesMap(Map<String, UpsourceProjectDescriptor> projectId2Descriptor) {
    if(projectId2Descriptor.isEmpty()) {
      return Collections.emptyMap();
    } else {
      Map<String, String> result = new HashMap<>();
      for (Map.Entry<String, UpsourceProjectDescriptor> entry : projectId2Descriptor.entrySet()) {
        String projectId = entry.getKey();
        String projectName = entry.getValue().getProjectName();
        result.put(projectId, projectName != null ? projectName : projectId);
      }
      return result;
    }
  }

  @NotNull
  public Map<String, String> getCachedProjectNames(@NotNull final Collection<String> projectIds) {
    // Uses only descriptors the cache already holds and takes no error consumer, so ids the cache
    // has not loaded are left out of the result.
    return toProjectNamesMap(myCache.getCachedProjectDescriptors(projectIds));
  }

  /**
   * @return id to descriptor map
   */
  @NotNull
  public Map<String, UpsourceProjectDescriptor> loadProjectDescriptors(@NotNull final Collection<String> projectIds,
                                                                       @NotNull final Consumer<Throwable> errorConsumer) {
    return myCache.loadProjectDescriptors(projectIds, errorConsumer);
  }

  /**
   * @return id to name map
   */
  @NotNull
  public Map<String, String> loadProjectNames(@NotNull final Collection<String> projectIds,
                                              @NotNull final Consumer<Throwable> errorConsumer) {
    return toProjectNamesMap(loadProjectDescriptors(projectIds, errorConsumer));
  }

  @NotNull
  public Map<String, FullUserInfo> getUserInfos(@NotNull final Collection<String> userIds,
                                                final Consumer<Throwable> errorConsumer) {
    return myCache.getUserInfos(userIds, errorConsumer);
  }

  @NotNull
  public Map<String, FullUserInfo> getUserInfosWithPresence(@NotNull final Collection<String> userIds,
                                                            @NotNull final Consumer<Throwable> errorConsumer) {
    Map<String, FullUserInfo> userInfos = myCache.getUserInfos(userIds, errorConsumer);
    // Presence is requested only for ids that resolved to a user info and are not the current
    // user; collecting into a set drops duplicate ids.
    Collection<String> usersToRequestPresence = userIds.stream()
      .filter(userId -> userInfos.containsKey(userId) && !userInfos.get(userId).isMe())
      .collect(Collectors.toSet());
    // Presence answers for ids that are missing from userInfos are ignored. Found entries are
    // changed in place through updatePresence.
    myClient.loadUserPresenceInfos(usersToRequestPresence, errorConsumer).forEach((userId, isOnline) -> {
      FullUserInfo userInfo = userInfos.get(userId);
      if (userInfo != null) {
        userInfo.updatePresence(isOnline);
      }
    });
    // Returns the map the cache produced, with presence filled into its entries rather than into a
    // copy.
    return userInfos;
  }

  @NotNull
  public Map<String, FullUserInfo> getUserInfos(@NotNull final Collection<String> userIds,
                                                @NotNull final Collection<String> userIdsWithPresence,
                                                final Consumer<Throwable> errorConsumer) {
    // Takes the union of both id sets so one cache request covers every user, whether or not
    // presence is wanted.
    Set<String> allUserIds = new HashSet<>(userIds);
    allUserIds.addAll(userIdsWithPresence);
    Map<String, FullUserInfo> userInfos = getUserInfos(allUserIds, errorConsumer);
    // Overlays the entries for the presence ids, which needs the map returned by the first call to
    // accept putAll. For example, userIds {a, b} and presence ids {b, c} load a, b and c, then
    // load b and c again and ask presence for those two unless one is the current user.
    userInfos.putAll(getUserInfosWithPresence(userIdsWithPresence, errorConsumer));
    return userInfos;
  }

  @Nullable
  public String getSomeOfCurrentUserIds(@NotNull final Consumer<Throwable> errorConsumer) {
    return myCache.getSomeOfCurrentUserIds(errorConsumer);
  }

  @Nullable
  public FullUserInfo getUserInfo(@NotNull String userId, @NotNull Consumer<Throwable> errorConsumer) {
    return myCache.getUserInfo(userId, errorConsumer);
  }

  @Nullable
  public CurrentUserInfo getCurrentUserInfo(@NotNull Consumer<Throwable> errorConsumer) {
    return myCache.getCurrentUserInfo(errorConsumer);
  }

  @NotNull
  public Map<String, List<RevisionDescriptorAndProjectId>> findFullCommits(@Nullable final String projectId,
                                                                           @NotNull final List<VcsRevisionId> commits,
                                                                           @NotNull final Consumer<Throwable> errorConsumer) {
    return myCache.findFullCommits(projectId, commits, errorConsumer);
  }

  public Map<String, List<FindCommitShortResult>> findShortCommits(@Nullable final String projectId,
                                                                   @NotNull final List<VcsRevisionId> commits,
                                                                   @NotNull final Consumer<Throwable> errorConsumer) {
    return myCache.findShortCommits(projectId, commits, errorConsumer);
  }


  @NotNull
  public List<RevisionChangeDescriptor> getRevisionChanges(@NotNull String projectId, @NotNull String upsourceRevisionId, int limit) {
    return myCache.getRevisionChanges(projectId, upsourceRevisionId, limit);
  }

  @NotNull
  public List<RevisionDescriptor> getMatchingRevisionsForStacktrace(@NotNull String projectId, @NotNull String stacktrace,
                                                                    @NotNull Consumer<Throwable> errorConsumer) {
    return myCache.getMatchingRevisionsForStacktrace(projectId, stacktrace, errorConsumer);
  }

  @Nullable
  public StacktraceInContextOfRevision getStacktraceInContextOfRevision(@NotNull String projectId, @NotNull String stacktrace, @NotNull String revisionId,
                                                                        @NotNull Consumer<Throwable> errorConsumer) {
    return myCache.getStacktraceInContextOfRevision(projectId, stacktrace, revisionId, errorConsumer);
  }

  public int getApiVersion() {
    // The version is read through the class loader of the concrete client class, so clients loaded
    // by different loaders can report different versions.
    if (myApiVersion == -1) {
      myApiVersion = UpsourceClientsManager.getApiVersion(myClient.getClass().getClassLoader());
    }
    return myApiVersion;
  }

  @NotNull
  public List<ExternalLinkPattern> loadExternalLinkPatterns(@NotNull String projectId, @NotNull Consumer<Throwable> errorConsumer) {
    return myCache.loadExternalLinkPatterns(projectId, errorConsumer);
  }

  @Nullable
  public FullProjectDescriptor loadFullProjectDescriptor(@NotNull String projectId, @NotNull Consumer<Throwable> errorConsumer)
    throws UnsupportedOperationException {
    return myCache.loadFullProjectDescriptor(projectId, errorConsumer);
  }

  @Nullable
  public List<QueryAssistSuggestion> computeQueryAssistSuggestions(@NotNull String projectId,
                                                                   @NotNull QueryAssistSearchContext context,
                                                                   @NotNull String query, int caret,
                                                                   @NotNull Consumer<Throwable> errorConsumer) {
    return myCache.computeQueryAssistSuggestions(projectId, context, query, caret, errorConsumer);
  }

  @Nullable
  public List<QueryAssistStyleRange> computeQueryAssistStyleRanges(@NotNull String projectId,
                                                                   @NotNull QueryAssistSearchContext context,
                                                                   @NotNull String query,
                                                                   @NotNull Consumer<Throwable> errorConsumer) {
    return myCache.computeQueryAssistStyleRanges(projectId, context, query, errorConsumer);
  }

  public boolean supportsQueryAssistCodeInsight() {
    // Each support check is a plain minimum on the same version. For example, version 27 passes
    // supportsBranchReviews and supportsMarkdown but fails this check, which needs 28.
    return getApiVersion() >= 28;
  }

  public boolean supportsBranchReviews() {
    // Branch reviews need version 27 or later, so version 5 through 26 supports markdown only.
    return getApiVersion() >= 27;
  }

  /**
   * Starting from API version 5 Upsource backend supports markdown rendering.
   *
   * @return {@code true} if markdown rendering on the backend is supported
   */
  public boolean supportsMarkdown() {
    return getApiVersion() >= 5;
  }

  public boolean supportsReviewGhosts() {
    // Review ghosts have the highest minimum here, so version 36 or later passes all four support
    // checks.
    return getApiVersion() >= 36;
  }
}
