/*
 * Swing list model over loaded reviews that can append a SHOW_MORE_ELEMENT sentinel as the last
 * row. setElements swaps the whole list and flag at once, firing a removal for the old rows and an
 * addition for the new ones.
 */
package com.jetbrains.upsource.idea.reviews;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

import org.jetbrains.annotations.NotNull;

public class ReviewListModel extends AbstractListModel {
  public static final Object SHOW_MORE_ELEMENT = new Object();

  @NotNull
  private List<ReviewAndParticipants> myElements = Collections.emptyList();
  private boolean myCanShowMore;

  @Override
  public int getSize() {
    // With 3 reviews and show-more enabled the size is 4, and index 3 is the sentinel.
    return myCanShowMore ? myElements.size() + 1 :  myElements.size();
  }

  @Override
  public Object getElementAt(int index) {
    if (myCanShowMore && index == getSize() - 1) return SHOW_MORE_ELEMENT;
    // An index past the review list returns null instead of throwing.
    return index < myElements.size() ? myElements.get(index) : null;
  }

  public void setElements(@NotNull List<ReviewAndParticipants> elements, boolean canShowMore) {
    // The removal is fired using the old size before the fields change, and the addition using the
    // new size afterwards.
    fireIntervalRemoved(this, 0, getSize());
    myElements = elements;
    myCanShowMore = canShowMore;
    fireIntervalAdded(this, 0, getSize());
  }

  @NotNull
  public List<ReviewAndParticipants> getElements() {
    return myElements;
  }
}
