/*
 * Extends the short revision info with a subject, an optional Upsource revision id and a flag for
 * new revisions.
 */
package com.jetbrains.upsource.idea.vcs.support

import java.util.Date

open class VcsRevisionInfo(commitId: String,
                           authorTime: Date,
                           authorName: String?,
                           val subject: String?,
                           val upsourceRevisionId: String?,
                           val isNew: Boolean) :
  VcsRevisionShortInfo(commitId, authorTime, authorName) {

  /**
   * Sets upsourceRevisionId to null and marks the revision as new.
   */
  constructor(commitId: String, authorTime: Date, authorName: String?, subject: String?) :
    this(commitId, authorTime, authorName, subject, null, true)

}
