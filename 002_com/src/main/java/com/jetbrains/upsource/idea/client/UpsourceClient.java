/*
 * Defines a disposable client for a code-review server. Subclasses must supply the user, feed,
 * project, file and mention lookups, and the sub-clients for reviews, revisions, discussions,
 * in-browser links and stack trace analysis. Optional features get defaults here that either
 * report absence (null, an empty map, true or a no-op) or throw UnsupportedOperationException, so
 * callers must null-check or guard before using them. Each load method takes an onError consumer
 * for failures. getUsersForReview and the three-argument subscribeFeedChanged route into abstract
 * methods, so subclasses change their behaviour by overriding those.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceClient implements Disposable {

  /**
   * Callbacks registered through addListener: one for a connection that succeeds and one for a
   * connection that fails, with its cause.
   */
  public interface Listener {
    void connected();

    void connectionError(@NotNull Throwable error);
  }

  @NotNull
  public abstract Map<String, FullUserInfo> loadUserInfos(@NotNull Collection<String> userIds,
                                                          @NotNull Consumer<Throwable> onError);

  /**
   * By default no user has presence data: the empty map gives null for every id, whatever ids were
   * passed in.
   */
  @NotNull
  public Map<String, Boolean> loadUserPresenceInfos(@NotNull Collection<String> userIds,
                                                    @NotNull Consumer<Throwable> onError) {
    return Collections.emptyMap();
  }

  /**
   * The disposable may be null, and the contract does not say how an implementation uses it.
   */
  public abstract void addListener(@NotNull Listener listener, @Nullable Disposable disposable);

  @NotNull
  public abstract UpsourceReviewsClient getReviewsClient();

  @NotNull
  public abstract UpsourceRevisionsClient getRevisionsClient();

  @NotNull
  public abstract UpsourceDiscussionsClient getDiscussionsClient();

  @NotNull
  public abstract UpsourceInBrowserClient getInBrowserClient();

  @NotNull
  public abstract UpsourceAnalyzeStacktraceClient getAnalyzeStacktraceClient();

  /**
   * Labels and builds support are optional and null by default, so callers must check for null
   * before using either sub-client.
   */
  @Nullable
  public LabelsClient getLabelsClient() {
    return null;
  }

  @Nullable
  public UpsourceBuildsClient getBuildsClient() {
    return null;
  }

  /**
   * @param fileId    if null - load common feed for all files in the project; otherwise -- for a single file
   * @param cursor    if null - start from the beginning; otherwise - continue from this start
   * @return List of FeedItemDescription fetched from server
   */
  @Nullable
  public abstract Pair<List<FeedItemDescriptor>, Boolean> loadFeed(@Nullable String fileId,
                                                                   @Nullable String cursor,
                                                                   int pageSize,
                                                                   @NotNull Consumer<Throwable> onError);

  /**
   * Loads feed for specified Review ID.
   *
   * @param projectId Project ID
   * @param reviewId Review's full ID
   * @param cursor   Feed items with {@link FeedItemDescriptor.Cursor#offset} less than {@code cursor} are loaded. Load only latest items if {@code null}.
   * @param pageSize Maximum number of items on single page.
   * @param onError  Error consumer
   * @return List of feed items and boolean flag indicating whether there is more to load or not.
   */
  @Nullable
  public abstract Pair<List<FeedItemDescriptor>, Boolean> loadReviewFeed(@NotNull String projectId,
                                                                         @NotNull String reviewId,
                                                                         @Nullable String cursor,
                                                                         int pageSize,
                                                                         @NotNull Consumer<Throwable> onError);

  @NotNull
  public abstract List<UpsourceProjectDescriptor> loadProjectDescriptors(@NotNull Consumer<Throwable> onError);

  /**
   * Returns null by default, while loadFullProjectInfo below throws; callers must handle the two
   * defaults differently.
   */
  @Nullable
  public UpsourceProjectDescriptor loadProjectInfo(@NotNull String projectId, @NotNull Consumer<Throwable> onError) {
    return null;
  }

  /**
   * Throws for any arguments unless overridden; the declared throws clause tells callers to expect
   * UnsupportedOperationException.
   */
  @Nullable
  public FullProjectDescriptor loadFullProjectInfo(@NotNull String projectId, @NotNull Consumer<Throwable> onError)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  /**
   * Takes a start and end offset within the file at the given revision, and may return null.
   */
  @Nullable
  public abstract List<String> loadFileFragmentCommitters(@NotNull String projectId,
                                                          @NotNull String fileId,
                                                          @NotNull String revisionId,
                                                          int startOffset,
                                                          int endOffset,
                                                          @NotNull Consumer<Throwable> onError);

  @Nullable
  public abstract String loadFileContent(@NotNull String projectId,
                                         @NotNull String fileId,
                                         @NotNull String revisionId,
                                         @NotNull Consumer<Throwable> onError);

  /**
   * The parameter order here is projectId, revisionId, fileId, not the fileId-then-revisionId
   * order of loadFileContent. The default throws UnsupportedOperationException for any input.
   */
  @Nullable
  public UpsourcePsiData loadFilePsi(@NotNull String projectId,
                                     @NotNull String revisionId,
                                     @NotNull String fileId,
                                     @NotNull Consumer<Throwable> onError) {
    throw new UnsupportedOperationException();
  }


  /**
   * Calling this method for unsupported features is not an error and should have no effect.
   */
  public boolean reportFeatureUsed(@NotNull String categoryId, @NotNull String featureId, @NotNull Consumer<Throwable> onError) {
    // Reports success without doing anything, so unsupported features have no effect, as the
    // contract above requires.
    return true;
  }

  /**
   * Empty by default; subclasses that hold connections or listeners override this to release them.
   */
  @Override
  public void dispose() {
  }

  /**
   * A null result from either current-user default means the client cannot tell who the user is.
   */
  @Nullable
  public String loadCurrentUserId(@NotNull Consumer<Throwable> onError) {
    return null;
  }

  @Nullable
  public CurrentUserInfo loadCurrentUserInfo(@NotNull final Consumer<Throwable> onError) {
    return null;
  }

  /**
   * getUsersForReview calls this by default. The review, file, revision and query arguments may
   * each be null.
   */
  @NotNull
  public abstract Collection<String> getUsersForMention(@NotNull String projectIdOrEmpty,
                                                        @Nullable String reviewId,
                                                        @Nullable String fileId,
                                                        @Nullable String revisionId,
                                                        @Nullable String query, Consumer<Throwable> onError);

  @NotNull
  public Collection<String> getUsersForReview(@NotNull String projectId,
                                              @NotNull String reviewId,
                                              @NotNull ReviewParticipantRole role,
                                              @Nullable String query, Consumer<Throwable> onError) {
    // Ignores role and asks for mentions scoped to the review, passing null for file and revision,
    // so every role gets the same candidates.
    return getUsersForMention(projectId, reviewId, null, null, query, onError);
  }

  /**
   * False by default, which matches getCategorizedUsersForReview returning null by default.
   */
  public boolean supportsCategorizedUsersForReview() {
    return false;
  }

  @Nullable
  public UsersForReview getCategorizedUsersForReview(@NotNull String projectId,
                                            @NotNull String reviewId,
                                            @NotNull ReviewParticipantRole role,
                                            @Nullable String pattern,
                                            @NotNull Consumer<Throwable> onError) {
    return null;
  }

  /**
   * Must be implemented; the returned Disposable is the handle for the subscription.
   */
  @NotNull
  public abstract Disposable subscribeFeedChanged(@NotNull String projectId,
                                                  @NotNull EventCallback<FeedItemDescriptor> callback);

  /**
   * @param needPersonalInfo if true, only notifications related to current user will be communicated;
   *                         the default implementation supports only this mode.
   */
  @NotNull
  public Disposable subscribeFeedChanged(@NotNull String projectId,
                                         boolean needPersonalInfo,
                                         @NotNull EventCallback<FeedItemDescriptor> callback) {
    // With needPersonalInfo false the call throws at once. With true it delegates to the
    // two-argument overload, which receives no flag.
    if (!needPersonalInfo) throw new UnsupportedOperationException();
    return subscribeFeedChanged(projectId, callback);
  }

  /**
   * Updates the timezone offset stored for the user; does nothing by default.
   *
   * @param userId user whose timezone offset is updated
   */
  public void updateUserTimezoneOffset(@NotNull String userId, @NotNull Consumer<Throwable> onError) {

  }

  /**
   * The GitHub and GitLab authorization providers and the token holder are null by default, so
   * callers must treat third-party sign-in as optional.
   */
  @Nullable
  public GithubAuthorizationProvider createGithubAuthorizationProvider() {
    return null;
  }

  @Nullable
  public GitlabAuthorizationProvider createGitlabAuthorizationProvider() {
    return null;
  }

  @Nullable
  public ThirdPartyTokensHolder getThirdPartyTokensHolder() {
    return null;
  }

  @NotNull
  public Disposable subscribeReviewFeedChanged(@NotNull String projectId,
                                               @NotNull String reviewId,
                                               @NotNull EventCallback<FeedItemDescriptor> callback) {
    // Throws by default, unlike the project-wide subscribeFeedChanged that every subclass must
    // provide.
    throw new UnsupportedOperationException();
  }

  @Nullable
  public UpsourceClientFactory getClientFactory() {
    // Null by default, so callers cannot count on a factory from the client.
    return null;
  }

  @Nullable
  public QueryAssistData computeQueryAssistData(@Nullable String projectId,
                                                @NotNull QueryAssistSearchContext context,
                                                @NotNull String query,
                                                int caret,
                                                @NotNull Consumer<Throwable> onError) {
    // Throws for any project, context, query or caret unless a subclass adds query assistance.
    throw new UnsupportedOperationException();
  }
}
