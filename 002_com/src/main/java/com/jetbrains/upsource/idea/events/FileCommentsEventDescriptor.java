/*
 * Subscribes to comment changes for one file, identified by optional file, revision and review ids
 * within a project. It picks the reaction-aware subscription when the discussions client supports
 * reactions, and the plain one otherwise. Two descriptors with the same three ids are equal and
 * hash alike.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each of the three ids may be null and is passed to the client as is.
 */
public class FileCommentsEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<Void, FileCommentsEventDescriptor> {
  @Nullable
  private final String myFileId;
  @Nullable
  private final String myRevisionId;
  @Nullable
  private final String myReviewId;

  public FileCommentsEventDescriptor(@Nullable final String fileId, @Nullable final String revisionId, @Nullable final String reviewId) {
    myFileId = fileId;
    myRevisionId = revisionId;
    myReviewId = reviewId;
  }

  @NotNull
  @Override
  public Disposable subscribe(@NotNull final String projectId,
                              @NotNull final UpsourceConnector connector,
                              @NotNull final EventCallback<Void> callback) {
    final UpsourceDiscussionsClient client = connector.getClient().getDiscussionsClient();
    Disposable d = client.supportsReactions()
      ? client.subscribeFileCommentsChangedWithReactions(projectId, myFileId, myRevisionId, myReviewId, callback)
      : client.subscribeFileCommentsChanged(projectId, myFileId, myRevisionId, myReviewId, callback);

    return d;
  }

  @Override
  protected boolean selfEquals(@NotNull FileCommentsEventDescriptor that) {
    // Objects.equals treats two nulls as equal, so descriptors with the same missing ids still
    // match.
    return Objects.equals(myFileId, that.myFileId) &&
           Objects.equals(myReviewId, that.myReviewId) &&
           Objects.equals(myRevisionId, that.myRevisionId);
  }

  @Override
  public int hashCode() {
    // Combines the three id hashes with the usual 31 multiplier; a null id contributes 0, so a
    // descriptor with all three ids null hashes to 0.
    int result = Objects.hashCode(myFileId);
    result = 31 * result + Objects.hashCode(myRevisionId);
    result = 31 * result + Objects.hashCode(myReviewId);
    return result;
  }
}
