/*
 * Callback for changes to the locally kept draft discussions.
 */
package com.jetbrains.upsource.idea.discussions.draft;

public interface UncommittedDiscussionManagerListener {
  void discussionsChanged();
}
