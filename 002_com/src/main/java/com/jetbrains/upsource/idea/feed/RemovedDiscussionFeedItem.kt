/*
 * Feed item that carries only a removed discussion's id, which getId returns; asking for its type
 * or UI throws NotImplementedError.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.project.Project

class RemovedDiscussionFeedItem(private val removedDiscussionId: String) : FeedItem() {

  override fun getId(): Any = removedDiscussionId

  override fun getType(): FeedItemType = throw NotImplementedError("not implemented")

  override fun createUI(project: Project, feedComponent: FeedUI): FeedItemUI = throw NotImplementedError("not implemented")
}
