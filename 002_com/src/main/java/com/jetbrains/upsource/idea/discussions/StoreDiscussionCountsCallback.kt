/*
 * Final callback of the discussion count chain. For each project it updates a list of (revision
 * id, count) pairs kept in the project's user data, with the most recent entry last. It then
 * schedules the whole count load again.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

/**
 * Merges the loaded counts into each project's stored list, then schedules the next load.
 */
internal class StoreDiscussionCountsCallback(
  private val project2revId2DiscussionCount: HashMap<Project, Pair<VcsRevisionId, Int>>
) : () -> Unit {
  override fun invoke() {
    project2revId2DiscussionCount.entries.forEach({ (project, vcsRevIdAndDiscussionCount) ->
      val vcsRevId = vcsRevIdAndDiscussionCount.first
      val discussionCount = vcsRevIdAndDiscussionCount.second

      val discussionCountsList = project.getUserData(ShowRevisionDiscussionsAction.DISCUSSION_COUNTS_FOR_COMMITS_KEY) ?:
                                 ArrayList<Pair<VcsRevisionId, Int>>()

      // Removing an existing entry first keeps one entry per revision and moves it to the end.
      val index = discussionCountsList.indexOfFirst { it.first == vcsRevId }
      if (index >= 0) {
        discussionCountsList.removeAt(index)
      }
      // For example, updating a revision already in a 49-entry list removes it and re-adds it at
      // the end, keeping 49 entries; a new revision makes 50, and then the first entry is dropped.
      discussionCountsList.add(Pair(vcsRevId, discussionCount))
      // Trims the oldest entry on reaching 50, so the stored list holds at most 49 entries after
      // each add.
      if (discussionCountsList.size == 50) {
        discussionCountsList.removeAt(0)
      }
      // Stored again because a new list may have been created when none was stored.
      project.putUserData(ShowRevisionDiscussionsAction.DISCUSSION_COUNTS_FOR_COMMITS_KEY, discussionCountsList)
    })
    // Schedules the next load 500 ms later, so loading repeats while this runs.
    Util.invokeAfterDelay({ ShowRevisionDiscussionsAction.loadDiscussionCount() }, 500.toLong())
  }
}
