/*
 * Each call returns a new one-element list holding the same revision, so a consumer taking
 * firstOrNull always gets it.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo

/**
 * Supplies a single already-known revision as a commits provider.
 */
internal class SingleRevisionCommitsProvider(
  private val vcsRevInfo: VcsRevisionFullInfo
) : () -> List<VcsRevisionFullInfo> {
  override fun invoke(): List<VcsRevisionFullInfo> {
    return listOf(vcsRevInfo)
  }
}
