// Stand-in client library of the review server: the reviews client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.util.Collection;
import java.util.List;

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

  @Override
  public ReviewDescriptor createReviewInUpsource(String projectId, String baseBranch, Collection<String> revisionIds,
                                                 Consumer<Throwable> errorConsumer) {
    return myRpc.call("createReviewInUpsource", ReviewDescriptor.class, errorConsumer, "projectId", projectId, "baseBranch", baseBranch,
                      "revisionIds", revisionIds);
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

  /** Events carry the review id. */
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
