// Stand-in client library of the review server: the client the plug-in works through; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UpsourceClientImpl extends UpsourceClient {
  final Rpc myRpc;
  final ServerEvents myEvents;
  private final UpsourceClientFactoryImpl myFactory;
  private final UpsourceReviewsClientImpl myReviewsClient;
  private final UpsourceRevisionsClientImpl myRevisionsClient;
  private final UpsourceDiscussionsClientImpl myDiscussionsClient;
  private final UpsourceInBrowserClientImpl myInBrowserClient;
  private final UpsourceAnalyzeStacktraceClientImpl myAnalyzeStacktraceClient;
  private final LabelsClientImpl myLabelsClient;
  private final UpsourceBuildsClientImpl myBuildsClient;
  private final ThirdPartyTokensHolderImpl myTokensHolder = new ThirdPartyTokensHolderImpl();

  UpsourceClientImpl(Rpc rpc, UpsourceClientFactoryImpl factory) {
    myRpc = rpc;
    myFactory = factory;
    myEvents = new ServerEvents(rpc);
    myReviewsClient = new UpsourceReviewsClientImpl(this);
    myRevisionsClient = new UpsourceRevisionsClientImpl(this);
    myDiscussionsClient = new UpsourceDiscussionsClientImpl(this);
    myInBrowserClient = new UpsourceInBrowserClientImpl(rpc.myServer);
    myAnalyzeStacktraceClient = new UpsourceAnalyzeStacktraceClientImpl(this);
    myLabelsClient = new LabelsClientImpl(this);
    myBuildsClient = new UpsourceBuildsClientImpl(this);
  }

  @Override
  public Map<String, FullUserInfo> loadUserInfos(Collection<String> userIds, Consumer<Throwable> onError) {
    Map<String, FullUserInfo> result = myRpc.call("loadUserInfos", new TypeToken<Map<String, FullUserInfo>>() {}.getType(), onError, "userIds", userIds);
    return result != null ? result : Collections.emptyMap();
  }

  @Override
  public void addListener(Listener listener, Disposable disposable) { myEvents.addListener(listener, disposable); }

  @Override
  public UpsourceReviewsClient getReviewsClient() { return myReviewsClient; }

  @Override
  public UpsourceRevisionsClient getRevisionsClient() { return myRevisionsClient; }

  @Override
  public UpsourceDiscussionsClient getDiscussionsClient() { return myDiscussionsClient; }

  @Override
  public UpsourceInBrowserClient getInBrowserClient() { return myInBrowserClient; }

  @Override
  public UpsourceAnalyzeStacktraceClient getAnalyzeStacktraceClient() { return myAnalyzeStacktraceClient; }

  @Override
  public LabelsClient getLabelsClient() { return myLabelsClient; }

  @Override
  public UpsourceBuildsClient getBuildsClient() { return myBuildsClient; }

  @Override
  public Pair<List<FeedItemDescriptor>, Boolean> loadFeed(String fileId, String cursor, int pageSize, Consumer<Throwable> onError) {
    return myRpc.call("loadFeed", new TypeToken<Pair<List<FeedItemDescriptor>, Boolean>>() {}.getType(), onError,
                      "fileId", fileId, "cursor", cursor, "pageSize", pageSize);
  }

  @Override
  public Pair<List<FeedItemDescriptor>, Boolean> loadReviewFeed(String projectId, String reviewId, String cursor, int pageSize,
                                                                Consumer<Throwable> onError) {
    return myRpc.call("loadReviewFeed", new TypeToken<Pair<List<FeedItemDescriptor>, Boolean>>() {}.getType(), onError,
                      "projectId", projectId, "reviewId", reviewId, "cursor", cursor, "pageSize", pageSize);
  }

  @Override
  public List<UpsourceProjectDescriptor> loadProjectDescriptors(Consumer<Throwable> onError) {
    List<UpsourceProjectDescriptor> result = myRpc.call("loadProjectDescriptors", new TypeToken<List<UpsourceProjectDescriptor>>() {}.getType(), onError);
    return result != null ? result : Collections.emptyList();
  }

  @Override
  public UpsourceProjectDescriptor loadProjectInfo(String projectId, Consumer<Throwable> onError) {
    return myRpc.call("loadProjectInfo", UpsourceProjectDescriptor.class, onError, "projectId", projectId);
  }

  @Override
  public FullProjectDescriptor loadFullProjectInfo(String projectId, Consumer<Throwable> onError) {
    return myRpc.call("loadFullProjectInfo", FullProjectDescriptor.class, onError, "projectId", projectId);
  }

  /** The plug-in's callers pass the revision before the file, and line numbers. */
  @Override
  public List<String> loadFileFragmentCommitters(String projectId, String revisionId, String fileId, int startOffset, int endOffset,
                                                 Consumer<Throwable> onError) {
    return myRpc.call("loadFileFragmentCommitters", new TypeToken<List<String>>() {}.getType(), onError, "projectId", projectId,
                      "fileId", fileId, "revisionId", revisionId, "startOffset", startOffset, "endOffset", endOffset);
  }

  /** The plug-in's callers pass the revision before the file. */
  @Override
  public String loadFileContent(String projectId, String revisionId, String fileId, Consumer<Throwable> onError) {
    return myRpc.call("loadFileContent", String.class, onError, "projectId", projectId, "fileId", fileId, "revisionId", revisionId);
  }

  @Override
  public String loadCurrentUserId(Consumer<Throwable> onError) { return myRpc.call("loadCurrentUserId", String.class, onError); }

  @Override
  public CurrentUserInfo loadCurrentUserInfo(Consumer<Throwable> onError) {
    return myRpc.call("loadCurrentUserInfo", CurrentUserInfo.class, onError);
  }

  @Override
  public Collection<String> getUsersForMention(String projectIdOrEmpty, String reviewId, String fileId, String revisionId, String query,
                                               Consumer<Throwable> onError) {
    List<String> result = myRpc.call("getUsersForMention", new TypeToken<List<String>>() {}.getType(), onError, "projectId", projectIdOrEmpty,
                                     "reviewId", reviewId, "fileId", fileId, "revisionId", revisionId, "query", query);
    return result != null ? result : Collections.emptyList();
  }

  @Override
  public boolean supportsCategorizedUsersForReview() { return true; }

  @Override
  public UsersForReview getCategorizedUsersForReview(String projectId, String reviewId, ReviewParticipantRole role, String pattern,
                                                     Consumer<Throwable> onError) {
    return myRpc.call("getCategorizedUsersForReview", UsersForReviewImpl.class, onError, "projectId", projectId, "reviewId", reviewId,
                      "role", role, "pattern", pattern);
  }

  @Override
  public Disposable subscribeFeedChanged(String projectId, EventCallback<FeedItemDescriptor> callback) {
    return myEvents.subscribe("feedChanged", projectId, null, FeedItemDescriptor.class, callback);
  }

  /** Feed items of one review: "reviewFeedChanged" events keyed by the review id. */
  @Override
  public Disposable subscribeReviewFeedChanged(String projectId, String reviewId, EventCallback<FeedItemDescriptor> callback) {
    return myEvents.subscribe("reviewFeedChanged", projectId, reviewId::equals, FeedItemDescriptor.class, callback);
  }

  @Override
  public UpsourcePsiData loadFilePsi(String projectId, String revisionId, String fileId, Consumer<Throwable> onError) {
    return myRpc.call("loadFilePsi", UpsourcePsiData.class, onError, "projectId", projectId, "revisionId", revisionId, "fileId", fileId);
  }

  @Override
  public QueryAssistData computeQueryAssistData(String projectId, QueryAssistSearchContext context, String query, int caret, Consumer<Throwable> onError) {
    return myRpc.call("computeQueryAssistData", QueryAssistData.class, onError, "projectId", projectId, "context", context, "query", query, "caret", caret);
  }

  @Override
  public GithubAuthorizationProvider createGithubAuthorizationProvider() {
    return new GithubAuthorizationProvider() {
      @Override
      public String startAuthorization(Consumer<Throwable> errorConsumer) { return myRpc.myServer + "~thirdparty/GitHub"; }

      @Override
      public String loadToken(Consumer<Throwable> errorConsumer) {
        return myRpc.call("loadThirdPartyToken", String.class, errorConsumer, "provider", "github");
      }
    };
  }

  @Override
  public GitlabAuthorizationProvider createGitlabAuthorizationProvider() {
    return new GitlabAuthorizationProvider() {
      @Override
      public String startAuthorization(Consumer<Throwable> errorConsumer) { return myRpc.myServer + "~thirdparty/GitLab"; }

      @Override
      public String loadToken(Consumer<Throwable> errorConsumer) {
        return myRpc.call("loadThirdPartyToken", String.class, errorConsumer, "provider", "gitlab");
      }
    };
  }

  @Override
  public ThirdPartyTokensHolder getThirdPartyTokensHolder() { return myTokensHolder; }

  @Override
  public UpsourceClientFactory getClientFactory() { return myFactory; }

  @Override
  public void dispose() { myEvents.stop(); }
}
