/*
 * One link in a chain that loads discussion counts project by project. Each step's callback stores
 * its result in the shared map and starts the next step through doLoadDiscussionCount. Because of
 * this, the requests run one after another rather than in parallel.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

/**
 * Callback for one step of a sequential load over requests: records this step's result, then
 * either finishes or starts the request at index + 1.
 */
internal class DiscussionCountStepCallback(
  private val result: MutableMap<Project, Pair<VcsRevisionId, Int>>,
  private val project: Project,
  private val index: Int,
  private val requests: List<Pair<Project, () -> List<VcsRevisionFullInfo>>>,
  private val callback: () -> Unit
) : (VcsRevisionId?, Int) -> Unit {
  override fun invoke(vcsRevId: VcsRevisionId?, discussionCount: Int) {
    // A null revision id leaves no entry for this project, so the callback sees only projects that
    // resolved.
    if (vcsRevId != null) {
      result[project] = Pair(vcsRevId, discussionCount)
    }
    // Runs the callback exactly once, after the last request; requests must be non-empty.
    if (index == requests.size - 1) {
      callback()
    }
    else {
      ShowRevisionDiscussionsAction.doLoadDiscussionCount(requests, index + 1, result, callback)
    }
  }
}
