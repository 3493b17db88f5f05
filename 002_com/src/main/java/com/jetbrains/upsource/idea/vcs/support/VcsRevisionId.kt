/*
 * Identifies a revision by a commit id, cut to at most 12 characters, plus a commit time in
 * milliseconds. toString writes "id time", and fromString parses that form back through create, so
 * the id is cut there too.
 */
package com.jetbrains.upsource.idea.vcs.support

import com.jetbrains.upsource.idea.client.RevisionDescriptor
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import kotlin.math.abs

class VcsRevisionId private constructor(val commitId: String, val commitTime: Long) {

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other == null || javaClass != other.javaClass) {
      return false
    }
    // The class check above has already ruled out null and other types, so the cast and !! hold.
    val id = other as VcsRevisionId?

    // commit times differing by up to 30 seconds are treated as the same revision
    if (abs(commitTime - id!!.commitTime) > 30000L) {
      return false
    }
    return commitId == id.commitId
  }

  override fun hashCode(): Int {
    // commitTime is left out because equals tolerates small time differences
    return commitId.hashCode()
  }

  override fun toString(): String {
    return commitId + ' '.toString() + commitTime
  }

  companion object {
    fun create(descriptor: RevisionDescriptor): VcsRevisionId {
      return create(UpsourceRevisionsUtil.getCommitId(descriptor.id), descriptor.date)
    }

    fun create(commitId: String, commitTime: Long): VcsRevisionId {
      // A 40-character hash keeps its first 12 characters; shorter ids stay unchanged.
      val shortenCommitId = if (commitId.length < 12) commitId else commitId.substring(0, 12)
      return VcsRevisionId(shortenCommitId, commitTime)
    }

    fun fromString(s: String): VcsRevisionId? {
      // The last space is used, so an id that contains spaces still splits off the trailing time.
      val idx = s.lastIndexOf(' ')
      if (idx < 0) {
        return null
      }
      val commitId = s.substring(0, idx)
      val commitTimeStr = s.substring(idx + 1)
      // Input ending in a space has no time and yields null, as does a non-numeric time.
      if (commitTimeStr.isEmpty()) {
        return null
      }
      var commitTime = 0L
      try {
        commitTime = commitTimeStr.toLong()
      }
      catch (e: NumberFormatException) {
        return null
      }

      return create(commitId, commitTime)
    }
  }
}
