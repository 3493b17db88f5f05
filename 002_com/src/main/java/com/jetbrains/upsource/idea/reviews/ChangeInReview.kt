/*
 * Pairs a VCS change with whether it is still unread.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.openapi.vcs.changes.Change

class ChangeInReview(val change: Change,
                     val isUnread: Boolean)
