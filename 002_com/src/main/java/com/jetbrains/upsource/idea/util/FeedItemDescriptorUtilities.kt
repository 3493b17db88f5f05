/*
 * Gets the in-file discussion from a feed item descriptor. getDiscussionPair returns null if the
 * descriptor has no discussion or that discussion has no in-file part. The other two methods build
 * on it, so they return null in the same cases.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.util.Pair
import com.jetbrains.upsource.idea.client.DiscussionInFeed
import com.jetbrains.upsource.idea.client.DiscussionInFile
import com.jetbrains.upsource.idea.client.FeedItemDescriptor

object FeedItemDescriptorUtilities {
  @JvmStatic
  fun getDiscussionId(descriptor: FeedItemDescriptor): String? {
    return getDiscussionInFile(descriptor)?.discussionId
  }

  @JvmStatic
  fun getDiscussionInFile(descriptor: FeedItemDescriptor): DiscussionInFile? {
    return getDiscussionPair(descriptor)?.second
  }

  @JvmStatic
  fun getDiscussionPair(descriptor: FeedItemDescriptor): Pair<DiscussionInFeed, DiscussionInFile>? {
    val discussion = descriptor.discussion ?: return null
    return Pair.create(discussion, discussion.discussionInFile ?: return null)
  }
}
