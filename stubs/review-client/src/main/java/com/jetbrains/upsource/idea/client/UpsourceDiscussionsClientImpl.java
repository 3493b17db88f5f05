// Stand-in client library of the review server: the discussions client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.Map;

public class UpsourceDiscussionsClientImpl extends UpsourceDiscussionsClient {
  private static final TypeToken<List<DiscussionInFile>> DISCUSSIONS = new TypeToken<>() {};
  private final Rpc myRpc;
  private final ServerEvents myEvents;

  UpsourceDiscussionsClientImpl(UpsourceClientImpl client) {
    myRpc = client.myRpc;
    myEvents = client.myEvents;
  }

  @Override
  public List<DiscussionInFile> loadFileDiscussions(String projectId, String revisionId, String fileId, Consumer<Throwable> errorHandler) {
    return myRpc.call("loadFileDiscussions", DISCUSSIONS.getType(), errorHandler, "projectId", projectId, "revisionId", revisionId, "fileId", fileId);
  }

  @Override
  public List<DiscussionInFile> loadRevisionDiscussions(String projectId, String revisionId, Consumer<Throwable> errorHandler) {
    return myRpc.call("loadRevisionDiscussions", DISCUSSIONS.getType(), errorHandler, "projectId", projectId, "revisionId", revisionId);
  }

  @Override
  public Map<String, Pair<Integer, Boolean>> loadRevisionDiscussionsCount(String projectId, List<String> revisionIds,
                                                                          Consumer<Throwable> errorHandler) {
    return myRpc.call("loadRevisionDiscussionsCount", new TypeToken<Map<String, Pair<Integer, Boolean>>>() {}.getType(), errorHandler,
                      "projectId", projectId, "revisionIds", revisionIds);
  }

  @Override
  public boolean updateDiscussion(String projectId, String discussionId, DiscussionAnchor anchor, Consumer<Throwable> errorHandler) {
    return myRpc.ok("updateDiscussion", errorHandler, "projectId", projectId, "discussionId", discussionId, "anchor", anchor);
  }

  @Override
  public List<DiscussionInFile> loadReviewSummaryDiscussions(String projectId, String reviewId, List<String> revisionIds,
                                                             Consumer<Throwable> errorHandler) {
    return myRpc.call("loadReviewSummaryDiscussions", DISCUSSIONS.getType(), errorHandler, "projectId", projectId, "reviewId", reviewId,
                      "revisionIds", revisionIds);
  }

  @Override
  public DiscussionInFile createDiscussion(String projectId, DiscussionAnchor discussionAnchor, String reviewId, String text,
                                           Consumer<Throwable> errorHandler) {
    return myRpc.call("createDiscussion", DiscussionInFile.class, errorHandler, "projectId", projectId, "anchor", discussionAnchor,
                      "reviewId", reviewId, "text", text);
  }

  @Override
  public CommentDescriptor addComment(String projectId, String discussionId, String parentCommentId, String text, Consumer<Throwable> errorHandler) {
    return myRpc.call("addComment", CommentDescriptor.class, errorHandler, "projectId", projectId, "discussionId", discussionId,
                      "parentCommentId", parentCommentId, "text", text);
  }

  @Override
  public DiscussionAnchor createAnchor() { return new DiscussionAnchor(); }

  @Override
  public boolean updateComment(String projectId, String discussionId, String commentId, String text, Consumer<Throwable> errorHandler) {
    return myRpc.ok("updateComment", errorHandler, "projectId", projectId, "discussionId", discussionId, "commentId", commentId, "text", text);
  }

  @Override
  public boolean removeComment(String projectId, String discussionId, String commentId, Consumer<Throwable> errorHandler) {
    return myRpc.ok("removeComment", errorHandler, "projectId", projectId, "discussionId", discussionId, "commentId", commentId);
  }

  @Override
  public boolean changeDiscussionFlag(String projectId, String discussionId, DiscussionFlag discussionFlag, boolean flag,
                                      Consumer<Throwable> errorHandler) {
    return myRpc.ok("changeDiscussionFlag", errorHandler, "projectId", projectId, "discussionId", discussionId, "discussionFlag", discussionFlag,
                    "flag", flag);
  }

  @Override
  public Disposable subscribeDiscussionUpdated(List<String> discussionIds, EventCallback<DiscussionInFeed> callback) {
    return subscribeDiscussionUpdatedWithReactions(discussionIds, new EventCallback<DiscussionChange>() {
      @Override
      public void onSuccess(DiscussionChange result) { callback.onSuccess(result == null ? null : result.getChangedDiscussionIdFeed()); }

      @Override
      public void onFailure(Throwable caught) { callback.onFailure(caught); }

      @Override
      public void cancel() { callback.cancel(); }
    });
  }

  /** The events carry a DiscussionChange. */
  @Override
  public <T> Disposable subscribeDiscussionUpdatedWithReactions(List<String> discussionIds, EventCallback<T> callback) {
    return myEvents.subscribe("discussionUpdated", null, discussionIds::contains, DiscussionChange.class, callback);
  }

  @Override
  public Disposable subscribeFileCommentsChanged(String projectId, String revisionId, String fileId, String fileDiscussionId,
                                                 EventCallback<Void> callback) {
    return subscribeFileCommentsChangedWithReactions(projectId, fileId, revisionId, null, callback);
  }

  /** The key of a "commentsChanged" event is the file, revision and review of the changed discussion, one a line; a null filter takes any. */
  @Override
  public Disposable subscribeFileCommentsChangedWithReactions(String projectId, String fileId, String revisionId, String reviewId,
                                                              EventCallback<Void> callback) {
    String[] filter = {fileId, revisionId, reviewId};
    return myEvents.subscribe("commentsChanged", projectId, key -> {
      String[] values = key.split("\n", -1);
      for (int i = 0; i < filter.length; i++) if (filter[i] != null && !filter[i].equals(values[i])) return false;
      return true;
    }, Void.class, callback);
  }

  @Override
  public Disposable subscribeRevisionCommentsChangedWithReactions(String projectId, String revisionId, EventCallback<Void> callback) {
    return subscribeFileCommentsChangedWithReactions(projectId, null, revisionId, null, callback);
  }

  @Override
  public DiscussionLabel addDiscussionLabel(String projectId, String discussionId, String labelId, Consumer<Throwable> errorHandler) {
    return myRpc.call("addDiscussionLabel", DiscussionLabel.class, errorHandler, "projectId", projectId, "discussionId", discussionId,
                      "labelId", labelId);
  }

  @Override
  public boolean removeDiscussionLabel(String projectId, String discussionId, String labelId, Consumer<Throwable> errorHandler) {
    return myRpc.ok("removeDiscussionLabel", errorHandler, "projectId", projectId, "discussionId", discussionId, "labelId", labelId);
  }

  @Override
  public boolean supportsReactions() { return true; }

  @Override
  public boolean toggleReaction(String projectId, String discussionId, String commentId, String reactionId, boolean doAdd,
                                Consumer<Throwable> errorHandler) {
    return myRpc.ok("toggleReaction", errorHandler, "projectId", projectId, "discussionId", discussionId, "commentId", commentId,
                    "reactionId", reactionId, "doAdd", doAdd);
  }
}
