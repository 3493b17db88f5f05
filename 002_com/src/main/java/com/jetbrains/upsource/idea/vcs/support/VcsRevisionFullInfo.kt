/*
 * Holds a commit's full details and also serves as a ChangeList. getName returns the commit id and
 * getComment returns the full message.
 */
package com.jetbrains.upsource.idea.vcs.support

import com.intellij.openapi.util.Computable
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeList
import com.intellij.openapi.vfs.VirtualFile

import java.util.Date

class VcsRevisionFullInfo(
  val root: VirtualFile,
  commitId: String,
  authorDate: Date,
  val commitDate: Date,
  authorName: String,
  val fullAuthorString: String,
  val committerName: String,
  subject: String,
  val fullMessage: String,
  private val changesComputable: Computable<Collection<Change>>
) : VcsRevisionInfo(commitId, authorDate, authorName, subject), ChangeList {
  /**
   * Guards the lazy computation so concurrent getChanges calls compute the changes only once.
   */
  private val changesLock = Any()
  @Volatile
  private var changes: Collection<Change>? = null

  override fun getChanges(): Collection<Change>? {
    synchronized(changesLock) {
      // If the computable returns null, the next call computes again.
      if (changes == null) {
        changes = changesComputable.compute()
      }
      return changes
    }
  }

  override fun getName(): String {
    return commitId
  }

  override fun getComment(): String {
    return fullMessage
  }
}
