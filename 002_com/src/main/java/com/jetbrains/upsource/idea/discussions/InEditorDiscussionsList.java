/*
 * Holds the discussions shown in a bar; the setter keeps the given list reference, and the getter
 * returns a fresh copy.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InEditorDiscussionsList implements Disposable {
  @NotNull private List<EditorDiscussionData> myDiscussions = Collections.emptyList();

  public void setDiscussions(@NotNull List<EditorDiscussionData> discussions) {
    myDiscussions = discussions;
  }

  @Override
  public void dispose() {
  }

  @NotNull
  public List<EditorDiscussionData> getDiscussions() {
    // Callers can iterate or change the copy without touching the stored list.
    return new ArrayList<>(myDiscussions);
  }

}
