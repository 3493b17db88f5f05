/*
 * Stores unsent comment drafts for a project, keyed by discussion id, through a project-level
 * service instance. Saving a draft moves its id to the newest position, and saving beyond ten ids
 * evicts the oldest id together with its draft.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DraftCommentsManager {

  private static final int MAX_SIZE = 10;

  private final Map<Object, DraftCommentData> myDiscussionId2Data = new HashMap<>();
  /**
   * Holds the insertion order, oldest first, and decides which entry is evicted.
   */
  private final List<Object> myIds = new ArrayList<>();

  @NotNull
  public static DraftCommentsManager getInstance(@NotNull Project project) {
    DraftCommentsManager manager = ServiceManager.getService(project, DraftCommentsManager.class);
    return manager;
  }

  public void setDraftCommentData(@NotNull Object discussionId, @NotNull DraftCommentData data) {
    myDiscussionId2Data.put(discussionId, data);
    // Removing before re-adding moves an existing id to the end instead of duplicating it.
    // Example: with ten ids stored, saving a new eleventh drops the id at index 0.
    myIds.remove(discussionId);
    myIds.add(discussionId);
    if (myIds.size() > MAX_SIZE) {
      Object obj = myIds.remove(0);
      myDiscussionId2Data.remove(obj);
    }
  }

  @Nullable
  public DraftCommentData removeDraftCommentData(@NotNull Object discussionId) {
    // Only the map entry is dropped here; the id stays in the order list until it is saved again
    // or evicted.
    return myDiscussionId2Data.remove(discussionId);
  }

}
