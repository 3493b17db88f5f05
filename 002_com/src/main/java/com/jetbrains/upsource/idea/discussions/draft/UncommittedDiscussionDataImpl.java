/*
 * Stores a discussion's draft comment data in an ordered list and converts it to and from a JDOM
 * element. writeExternal and readExternal use the same comments_list and comment tag names, so an
 * element written by one can be read back by the other. The instance itself serves as the
 * discussion id.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedDiscussionDataImpl implements UncommittedDiscussionData {
  private static final String COMMENTS_LIST_TAG_NAME = "comments_list";
  private static final String COMMENT_TAG_NAME = "comment";

  @NotNull private final List<UncommittedCommentData> myCommentsList;

  public UncommittedDiscussionDataImpl(@NotNull List<UncommittedCommentData> commentsList) {
    // Copies the given list, so later changes to the caller's list do not reach this object.
    myCommentsList = new ArrayList<>(commentsList);
  }

  @Override
  @NotNull
  public List<UncommittedCommentData> getCommentsList() {
    // Returns the live list, so changes made through it change this discussion's stored comments.
    return myCommentsList;
  }

  @Override
  public void addComment(@NotNull UncommittedCommentData commentData) {
    myCommentsList.add(commentData);
  }

  @Override
  public boolean removeComment(@NotNull UncommittedCommentData data) {
    // Only the first entry equal to data is removed; duplicates further on stay. Returns false if
    // none matches.
    Iterator<UncommittedCommentData> itr = myCommentsList.iterator();
    while (itr.hasNext()) {
      UncommittedCommentData commentData = itr.next();
      if (commentData.equals(data)) {
        itr.remove();
        return true;
      }
    }
    return false;
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    // One comments_list child is always added, with a comment element per entry in list order;
    // with no comments it is empty.
    Element commentsListElement = new Element(COMMENTS_LIST_TAG_NAME);
    for (UncommittedCommentData comment : myCommentsList) {
      Element commentElement = new Element(COMMENT_TAG_NAME);
      comment.writeExternal(commentElement);
      commentsListElement.addContent(commentElement);
    }
    element.addContent(commentsListElement);
  }

  @Override
  @NotNull
  public Object getDiscussionId() {
    // The class does not override equals, so two instances holding the same comments are still
    // different discussions.
    return this;
  }

  @Nullable
  public static UncommittedDiscussionDataImpl readExternal(@NotNull Element element) {
    Element commentsListElement = element.getChild(COMMENTS_LIST_TAG_NAME);
    // Without a comments_list child there is nothing to restore, so null is returned.
    if (commentsListElement == null) {
      return null;
    }

    List<UncommittedCommentData> comments = new ArrayList<>();
    for (Element commentElement : commentsListElement.getChildren()) {
      UncommittedCommentData data = UncommittedCommentData.Companion.readExternal(commentElement);
      if (data == null) {
        // One unreadable comment drops the whole discussion rather than keeping only the readable
        // ones.
        return null;
      }

      comments.add(data);
    }

    return new UncommittedDiscussionDataImpl(comments);
  }
}
