/*
 * A discussion inside a file: its comments, labels, text range, review, revision and file ids,
 * plus read and star state, which have setters. copyAnchor copies the location part into a
 * DiscussionAnchor.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.TextRange;

import java.util.List;

public class DiscussionInFile {
  public String discussionId;
  public List<CommentDescriptor> comments;
  public List<DiscussionLabel> labels;
  public TextRange textRange;
  public boolean resolved;
  public ReviewDescriptor review;
  public String revisionId;
  public String inlineRevisionId;
  public String fileId;
  public ReadStatus read;
  /**
   * Boxed, so null is possible here, unlike resolved.
   */
  public Boolean star;

  public String getDiscussionId() {
    return discussionId;
  }

  public List<CommentDescriptor> getComments() {
    return comments;
  }

  public List<DiscussionLabel> getLabels() {
    return labels;
  }

  public TextRange getTextRange() {
    return textRange;
  }

  public boolean isResolved() {
    return resolved;
  }

  public ReviewDescriptor getReview() {
    return review;
  }

  public String getRevisionId() {
    return revisionId;
  }

  public String getInlineRevisionId() {
    return inlineRevisionId;
  }

  public String getFileId() {
    return fileId;
  }

  /**
   * An anchor at this discussion's place, for updating the discussion.
   */
  public DiscussionAnchor copyAnchor() {
    // Copies resolved, both revision ids, fileId and textRange; comments, labels, review, read and
    // star are left out. textRange is the same object, not a copy. TextRange is immutable, so
    // neither side can change it through the other.
    DiscussionAnchor anchor = new DiscussionAnchor();
    anchor.resolved = resolved;
    anchor.revisionId = revisionId;
    anchor.inlineRevisionId = inlineRevisionId;
    anchor.fileId = fileId;
    anchor.textRange = textRange;
    return anchor;
  }

  public ReadStatus getRead() {
    return read;
  }

  public void setRead(ReadStatus read) {
    this.read = read;
  }

  public Boolean getStar() {
    return star;
  }

  public void setStar(Boolean star) {
    this.star = star;
  }
}
