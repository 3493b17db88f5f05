// Stand-in client library of the review server: the discussions client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.util.List;

public class UpsourceDiscussionsClientImpl extends UpsourceDiscussionsClient {
  private final Rpc myRpc;
  private final ServerEvents myEvents;

  UpsourceDiscussionsClientImpl(UpsourceClientImpl client) {
    myRpc = client.myRpc;
    myEvents = client.myEvents;
  }

  @Override
  public List<DiscussionInFile> loadFileDiscussions(String projectId, String revisionId, String fileId, Consumer<Throwable> errorHandler) {
    return myRpc.call("loadFileDiscussions", new TypeToken<List<DiscussionInFile>>() {}.getType(), errorHandler, "projectId", projectId,
                      "revisionId", revisionId, "fileId", fileId);
  }

  @Override
  public boolean updateDiscussion(String projectId, String discussionId, DiscussionAnchor anchor, Consumer<Throwable> errorHandler) {
    return myRpc.ok("updateDiscussion", errorHandler, "projectId", projectId, "discussionId", discussionId, "anchor", anchor);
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
  public boolean changeDiscussionFlag(String projectId, String discussionId, DiscussionFlag discussionFlag, boolean flag,
                                      Consumer<Throwable> errorHandler) {
    return myRpc.ok("changeDiscussionFlag", errorHandler, "projectId", projectId, "discussionId", discussionId, "discussionFlag", discussionFlag,
                    "flag", flag);
  }

  @Override
  public Disposable subscribeDiscussionUpdated(List<String> discussionIds, EventCallback<DiscussionInFeed> callback) {
    return myEvents.subscribe("discussionUpdated", null, discussionIds::contains, DiscussionInFeed.class, callback);
  }

  @Override
  public Disposable subscribeFileCommentsChanged(String projectId, String revisionId, String fileId, String fileDiscussionId,
                                                 EventCallback<Void> callback) {
    return myEvents.subscribe("fileCommentsChanged", projectId, null, Void.class, callback);
  }

  @Override
  public Disposable subscribeRevisionCommentsChanged(String projectId, String revisionId, EventCallback<Void> callback) {
    return myEvents.subscribe("revisionCommentsChanged", projectId, revisionId == null ? null : revisionId::equals, Void.class, callback);
  }
}
