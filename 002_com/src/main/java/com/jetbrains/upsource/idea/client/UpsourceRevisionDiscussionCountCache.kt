/*
 * Keeps a per-project cache of discussion counts keyed by Upsource revision id and fills the gaps
 * from the server. The constructor registers a listener that empties the whole cache whenever a
 * file-comments event arrives or the event subscription is renewed. loadDiscussionCount reads hits
 * under the lock and requests only the missing ids. It then stores the returned counts, and all
 * map access goes through the private lock.
 */
package com.jetbrains.upsource.idea.client

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import com.intellij.util.containers.SLRUMap
import com.jetbrains.upsource.idea.events.FileCommentsEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventListener
import com.jetbrains.upsource.idea.events.UpsourceEventsManager

class UpsourceRevisionDiscussionCountCache(project: Project) {
  private val lock: Any = Any()
  private val revisionId2DiscussionCount = SLRUMap<String, Int>(200, 500) // Map from revison id to discussions count

  init {
    UpsourceEventsManager.getInstance(project)?.addListener(FileCommentsEventDescriptor(null, null, null), object: UpsourceEventListener<Void> {
      override fun onEventTriggered(param: Void?) {
        synchronized(lock) { revisionId2DiscussionCount.clear() }
      }

      override fun onResubscribed() {
        synchronized(lock) { revisionId2DiscussionCount.clear() }
      }
    })
  }

  // Returns cached counts and requests the missing ones from the server; the lock is not held during the request.
  fun loadDiscussionCount(connector: UpsourceConnector, projectId: String, upsourceRevisionIds: List<String>, errorConsumer: Consumer<Throwable>) : MutableMap<String, Int> {
    val result = hashMapOf<String, Int>()

    // if revison absent in cache adds it to request
    synchronized(lock) {
      for (upsourceRevisionId in upsourceRevisionIds) {
        val discussionCount: Int? = revisionId2DiscussionCount.get(upsourceRevisionId)
        if (discussionCount != null) {
          result[upsourceRevisionId] = discussionCount
        }
      }
    }
    // For example, with ids [a, b, c] and only b cached, [a, c] go to the server and b keeps its
    // cached count.
    val revIdsForRequest = upsourceRevisionIds.filter { !result.containsKey(it) }

    // if all of revison are in cache
    if (revIdsForRequest.isEmpty()) {
      return result
    }

    val revId2DiscussionCountAndHasResolved = try {
      connector.client.discussionsClient.loadRevisionDiscussionsCount(projectId, revIdsForRequest, errorConsumer)
    }
    catch (e: UnsupportedOperationException) {
      null
    }
    if (revId2DiscussionCountAndHasResolved != null) {
      for ((revId, discussionCountAndHasResolved) in revId2DiscussionCountAndHasResolved) {
        // Only the count is kept; the second element of each returned pair is dropped.
        result[revId] = discussionCountAndHasResolved.first
      }
      synchronized(lock) {
        for ((revId, discussionCountAndHasResolved) in revId2DiscussionCountAndHasResolved) {
          revisionId2DiscussionCount.put(revId, discussionCountAndHasResolved.first)
        }
      }
    }

    return result
  }

  companion object {
    /**
     * Returns null for a disposed project; the check and the service lookup run inside a read
     * action.
     */
    fun getInstance(project: Project): UpsourceRevisionDiscussionCountCache? {
      return ApplicationManager.getApplication().runReadAction<UpsourceRevisionDiscussionCountCache?> {
        if (project.isDisposed) {
          null
        }
        else ServiceManager.getService(project, UpsourceRevisionDiscussionCountCache::class.java)
      }
    }
  }

}
