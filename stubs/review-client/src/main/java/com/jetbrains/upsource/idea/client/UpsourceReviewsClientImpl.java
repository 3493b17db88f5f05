// Stand-in client library of the review server: the reviews client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpsourceReviewsClientImpl extends UpsourceReviewsClient {
  private final Rpc myRpc;
  private final ServerEvents myEvents;

  UpsourceReviewsClientImpl(UpsourceClientImpl client) {
    myRpc = client.myRpc;
    myEvents = client.myEvents;
  }

  @Override
  public ReviewDescriptor loadReviewDetails(String projectId, String reviewId, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadReviewDetails", ReviewDescriptor.class, errorConsumer, "projectId", projectId, "reviewId", reviewId);
  }

  /** The plug-in passes the review's title as the second argument. */
  @Override
  public ReviewDescriptor createReviewInUpsource(String projectId, String title, Collection<String> revisionIds,
                                                 Consumer<Throwable> errorConsumer) {
    return myRpc.call("createReviewInUpsource", ReviewDescriptor.class, errorConsumer, "projectId", projectId, "title", title,
                      "revisionIds", revisionIds);
  }

  @Override
  public ReviewDescriptor createBranchReview(String projectId, String title, String branch, Consumer<Throwable> errorConsumer) {
    return myRpc.call("createBranchReview", ReviewDescriptor.class, errorConsumer, "projectId", projectId, "title", title, "branch", branch);
  }

  @Override
  public List<ReviewDescriptor> loadReviewsForRevisions(String projectId, Collection<String> revisionIds, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadReviewsForRevisions", new TypeToken<List<ReviewDescriptor>>() {}.getType(), errorConsumer, "projectId", projectId,
                      "revisionIds", revisionIds);
  }

  @Override
  public FileDiffInfo loadFileInReviewSummaryDiff(String projectId, String reviewId, String fileId, String fileRevisionId,
                                                  List<String> revisionIds, boolean ignoreWhitespaces, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadFileInReviewSummaryDiff", FileDiffInfo.class, errorConsumer, "projectId", projectId, "reviewId", reviewId,
                      "fileId", fileId, "fileRevisionId", fileRevisionId, "revisionIds", revisionIds, "ignoreWhitespaces", ignoreWhitespaces);
  }

  @Override
  public List<RevisionDiffItem> loadReviewSummaryDiff(String projectId, String reviewId, List<String> revisionIds,
                                                      Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadReviewSummaryDiff", new TypeToken<List<RevisionDiffItem>>() {}.getType(), errorConsumer, "projectId", projectId,
                      "reviewId", reviewId, "revisionIds", revisionIds);
  }

  @Override
  public boolean setFileInReviewReadStatus(String projectId, String reviewId, String fileId, List<String> revisionIds,
                                           Consumer<Throwable> errorConsumer) {
    return myRpc.ok("setFileInReviewReadStatus", errorConsumer, "projectId", projectId, "reviewId", reviewId, "fileId", fileId,
                    "revisionIds", revisionIds);
  }

  @Override
  public RevisionsInReviewInfo loadRevisionsInReviewInfo(String projectId, String reviewId, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadRevisionsInReviewInfo", RevisionsInReviewInfo.class, errorConsumer, "projectId", projectId, "reviewId", reviewId);
  }

  /** The server sends pairs (the revision, its review id or null). */
  @Override
  public Map<RevisionMetaInfo, String> loadRevisionsOfAllGhosts(String projectId, Consumer<Throwable> errorConsumer) {
    List<Pair<RevisionMetaInfo, String>> pairs =
      myRpc.call("loadRevisionsOfAllGhosts", new TypeToken<List<Pair<RevisionMetaInfo, String>>>() {}.getType(), errorConsumer, "projectId", projectId);
    if (pairs == null) return null;
    Map<RevisionMetaInfo, String> result = new HashMap<>();
    for (Pair<RevisionMetaInfo, String> pair : pairs) result.put(pair.first, pair.second);
    return result;
  }

  @Override
  public boolean updateReviewGhost(String projectId, List<RevisionMetaInfo> revisionsToDrop, ReviewGhostData ghostData,
                                   Consumer<Throwable> errorConsumer) {
    return myRpc.ok("updateReviewGhost", errorConsumer, "projectId", projectId, "revisionsToDrop", revisionsToDrop, "ghostData", ghostData);
  }

  @Override
  public String getSuggestedReviewForGhosts(String projectId, String revisionId, List<String> files) {
    return myRpc.call("getSuggestedReviewForGhosts", String.class, null, "projectId", projectId, "revisionId", revisionId, "files", files);
  }

  @Override
  public Pair<List<ReviewDescriptor>, Boolean> loadReviews(String projectId, String query, int limit, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadReviews", new TypeToken<Pair<List<ReviewDescriptor>, Boolean>>() {}.getType(), errorConsumer, "projectId", projectId,
                      "query", query, "limit", limit);
  }

  @Override
  public boolean closeOrOpenReview(String projectId, String reviewId, boolean open, Consumer<Throwable> errorConsumer) {
    return myRpc.ok("closeOrOpenReview", errorConsumer, "projectId", projectId, "reviewId", reviewId, "open", open);
  }

  @Override
  public boolean addRevisionsToReview(String projectId, String reviewId, List<String> revisionIds, Consumer<Throwable> errorConsumer) {
    return myRpc.ok("addRevisionsToReview", errorConsumer, "projectId", projectId, "reviewId", reviewId, "revisionIds", revisionIds);
  }

  @Override
  public boolean removeRevisionsFromReview(String projectId, String reviewId, List<String> revisionIds, Consumer<Throwable> errorConsumer) {
    return myRpc.ok("removeRevisionsFromReview", errorConsumer, "projectId", projectId, "reviewId", reviewId, "revisionIds", revisionIds);
  }

  @Override
  public boolean renameReview(String projectId, String reviewId, String title, Consumer<Throwable> errorConsumer) {
    return myRpc.ok("renameReview", errorConsumer, "projectId", projectId, "reviewId", reviewId, "title", title);
  }

  @Override
  public boolean addParticipant(String projectId, String reviewId, String userId, ReviewParticipantRole role, Consumer<Throwable> errorConsumer) {
    return myRpc.ok("addParticipant", errorConsumer, "projectId", projectId, "reviewId", reviewId, "userId", userId, "role", role);
  }

  @Override
  public boolean updateParticipant(String projectId, String reviewId, ReviewParticipantState state, Consumer<Throwable> errorConsumer) {
    return myRpc.ok("updateParticipant", errorConsumer, "projectId", projectId, "reviewId", reviewId, "state", state);
  }

  @Override
  public boolean removeParticipant(String projectId, String reviewId, String userId, ReviewParticipantRole role,
                                   Consumer<Throwable> errorConsumer) {
    return myRpc.ok("removeParticipant", errorConsumer, "projectId", projectId, "reviewId", reviewId, "userId", userId, "role", role);
  }

  /** Events carry the project id. */
  @Override
  public Disposable subscribeReviewGhostsMaterialized(String projectId, EventCallback<String> callback) {
    return myEvents.subscribe("reviewGhostsMaterialized", projectId, null, String.class, callback);
  }

  @Override
  public Disposable subscribeReviewChanged(String projectId, String reviewId, EventCallback<Void> callback) {
    return myEvents.subscribe("reviewChanged", projectId, reviewId::equals, Void.class, callback);
  }

  @Override
  public Disposable subscribeReviewInfoChanged(String projectId, EventCallback<ReviewDescriptor> callback) {
    return myEvents.subscribe("reviewInfoChanged", projectId, null, ReviewDescriptor.class, callback);
  }
}
