/*
 * Holds a discussion together with the ids of the project, file, revision, inline revision and
 * first unread comment that place it in the feed. The static create method builds it from a server
 * DiscussionInFeed, wrapping the in-file part in a LoadedDiscussion. equals and hashCode give it
 * value semantics for comparing feed entries.
 */
package com.jetbrains.upsource.idea.feed;

import com.jetbrains.upsource.idea.client.DiscussionInFeed;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscussionInFeedDescriptor {
  @NotNull
  private final Discussion myDiscussion;

  @Nullable
  private String myProjectId;

  @Nullable
  private String myFileId;

  @Nullable
  private String myRevisionId;

  @Nullable
  private String myInlineRevisionId;

  @Nullable
  private final String myFirstUnreadCommentId;

  /**
   * Returns null when the feed entry has no DiscussionInFile, so callers must skip such entries.
   * The user-info map is handed to LoadedDiscussion to resolve comment authors.
   */
  @Nullable
  public static DiscussionInFeedDescriptor create(@NotNull DiscussionInFeed d, @NotNull Map<String, FullUserInfo> userInfos) {
    final DiscussionInFile discussionInFile = d.getDiscussionInFile();
    return discussionInFile == null ?
           null :
           new DiscussionInFeedDescriptor(new LoadedDiscussion(discussionInFile, userInfos), d.getProjectId(), d.getFileId(),
                                          d.getRevisionId(), d.getInlineRevisionId(), d.getFirstUnreadCommentId());
  }

  public DiscussionInFeedDescriptor(@NotNull Discussion discussion, @Nullable String projectId, @Nullable String fileId,
                                    @Nullable String revisionId, @Nullable String inlineRevisionId, @Nullable String firstUnreadCommentId) {
    myDiscussion = discussion;
    myProjectId = projectId;
    myFileId = fileId;
    myRevisionId = revisionId;
    myInlineRevisionId = inlineRevisionId;
    myFirstUnreadCommentId = firstUnreadCommentId;
  }

  @NotNull
  public Discussion getDiscussion() {
    return myDiscussion;
  }

  @Nullable
  public String getFileId() {
    return myFileId;
  }

  @Nullable
  public String getProjectId() {
    return myProjectId;
  }

  @Nullable
  public String getRevisionId() {
    return myRevisionId;
  }

  @Nullable
  public String getFirstUnreadCommentId() {
    return myFirstUnreadCommentId;
  }

  /**
   * Two descriptors are equal when their discussions match and their project, file, revision and
   * first-unread-comment ids match, with two nulls counting as equal. The inline revision id takes
   * no part, so descriptors differing only there compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DiscussionInFeedDescriptor that = (DiscussionInFeedDescriptor)o;

    if (!myDiscussion.equals(that.myDiscussion)) return false;
    if (myProjectId != null ? !myProjectId.equals(that.myProjectId) : that.myProjectId != null) return false;
    if (myFileId != null ? !myFileId.equals(that.myFileId) : that.myFileId != null) return false;
    if (myRevisionId != null ? !myRevisionId.equals(that.myRevisionId) : that.myRevisionId != null) return false;
    //noinspection RedundantIfStatement
    if (myFirstUnreadCommentId != null ? !myFirstUnreadCommentId.equals(that.myFirstUnreadCommentId) : that.myFirstUnreadCommentId != null)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash combines the same five fields as equals with the usual multiply-by-31 chaining, and
    // a null field contributes 0. This keeps equal descriptors on equal hashes.
    int result = myDiscussion.hashCode();
    result = 31 * result + (myProjectId != null ? myProjectId.hashCode() : 0);
    result = 31 * result + (myFileId != null ? myFileId.hashCode() : 0);
    result = 31 * result + (myRevisionId != null ? myRevisionId.hashCode() : 0);
    result = 31 * result + (myFirstUnreadCommentId != null ? myFirstUnreadCommentId.hashCode() : 0);
    return result;
  }

  /**
   * Not read by equals or hashCode.
   */
  @Nullable
  public String getInlineRevisionId() {
    return myInlineRevisionId;
  }
}
