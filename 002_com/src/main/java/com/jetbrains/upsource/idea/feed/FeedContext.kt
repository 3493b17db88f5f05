/*
 * Names three feed contexts, DEFAULT, REVIEW and REVISION, as plain constants.
 */
package com.jetbrains.upsource.idea.feed

enum class FeedContext {
  DEFAULT,
  REVIEW,
  REVISION
}
