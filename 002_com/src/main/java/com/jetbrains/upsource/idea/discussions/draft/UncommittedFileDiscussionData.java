/*
 * Keeps a draft discussion tied to a text range in a file and saves it to and restores it from
 * XML. Comment storage and editing are passed on to a wrapped base data object, while the range
 * lives here and can be replaced with setTextRange. writeExternal adds a range child and then has
 * the base data write into the same parent element. readExternal reads both back from that parent
 * and returns null if either part is missing or malformed.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.TextRange;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedFileDiscussionData implements UncommittedDiscussionData {

  private static final String RANGE_TAG_NAME = "range";
  private static final String START_ATTRIBUTE_NAME = "start";
  private static final String END_ATTRIBUTE_NAME = "end";
  private static final Logger LOG = Logger.getInstance(UncommittedFileDiscussionData.class);

  @NotNull
  private TextRange myTextRange;

  @NotNull
  private final UncommittedDiscussionDataImpl myBaseData;

  /**
   * Wraps the given list in a new base data object, which then owns the comments.
   */
  public UncommittedFileDiscussionData(@NotNull TextRange textRange, @NotNull List<UncommittedCommentData> commentsList) {
    this(textRange, new UncommittedDiscussionDataImpl(commentsList));
  }

  public UncommittedFileDiscussionData(@NotNull TextRange textRange,
                                       @NotNull UncommittedDiscussionDataImpl baseData) {
    myTextRange = textRange;
    myBaseData = baseData;
  }

  /**
   * Starts with no comments by passing an empty list to the base data.
   */
  public UncommittedFileDiscussionData(@NotNull TextRange textRange) {
    this(textRange, Collections.<UncommittedCommentData>emptyList());
  }

  @Override
  public void writeExternal(@NotNull Element uncommittedDiscussionsElement) {
    // Range 10..25 is written as <range start="10" end="25"/>, as a sibling of what the base data
    // writes.
    Element rangeTag = new Element(RANGE_TAG_NAME);
    rangeTag.setAttribute(START_ATTRIBUTE_NAME, Integer.toString(myTextRange.getStartOffset()));
    rangeTag.setAttribute(END_ATTRIBUTE_NAME, Integer.toString(myTextRange.getEndOffset()));

    uncommittedDiscussionsElement.addContent(rangeTag);
    myBaseData.writeExternal(uncommittedDiscussionsElement);
  }


  /**
   * Returns null for missing or invalid data.
   */
  @Nullable
  public static UncommittedFileDiscussionData readExternal(@NotNull Element parentElement) {
    Element locationElement = parentElement.getChild(UncommittedFileDiscussionData.RANGE_TAG_NAME);
    if (locationElement == null) return null;
    String startStr = locationElement.getAttributeValue(UncommittedFileDiscussionData.START_ATTRIBUTE_NAME);
    String endStr = locationElement.getAttributeValue(UncommittedFileDiscussionData.END_ATTRIBUTE_NAME);
    // If either offset attribute is missing, the whole entry cannot be read.
    if (startStr == null || endStr == null) return null;
    int start;
    int end;
    try {
      start = Integer.parseInt(startStr);
      end = Integer.parseInt(endStr);
    }
    catch (NumberFormatException e) {
      // Non-numeric offsets are logged only at debug level and the entry is dropped.
      LOG.debug(e);
      return null;
    }

    // Base data is read only after both offsets parse, and a failed base read also discards the
    // entry.
    UncommittedDiscussionDataImpl baseData = UncommittedDiscussionDataImpl.readExternal(parentElement);
    if (baseData == null) return null;

    return new UncommittedFileDiscussionData(new TextRange(start, end), baseData);
  }

  @NotNull
  public TextRange getTextRange() {
    return myTextRange;
  }

  /**
   * Only the range changes; the comments stay in the base data.
   */
  public void setTextRange(@NotNull TextRange newTextRange) {
    myTextRange = newTextRange;
  }


  @NotNull
  @Override
  public Object getDiscussionId() {
    // The instance itself is the id, and equals is not overridden, so two drafts with equal ranges
    // and comments are still different discussions.
    return this;
  }

  @NotNull
  @Override
  public List<UncommittedCommentData> getCommentsList() {
    return myBaseData.getCommentsList();
  }

  @Override
  public void addComment(@NotNull UncommittedCommentData commentData) {
    myBaseData.addComment(commentData);
  }

  @Override
  public boolean removeComment(@NotNull UncommittedCommentData data) {
    return myBaseData.removeComment(data);
  }
}
