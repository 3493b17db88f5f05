/*
 * Caches query-assist results from the Upsource client for one project in a most-recently-used
 * list of at most MAX_CACHE_SIZE entries. Both public methods run under the instance monitor. Each
 * looks for a matching cached request and calls computeQueryAssistData only on a miss. It then
 * moves the pair to the front and drops the last entry once the list grows past the limit.
 * Suggestions match on context, query and caret, while style ranges ignore the caret, so they can
 * reuse any cached entry for the same query.
 */
package com.jetbrains.upsource.idea.client

import com.intellij.util.Consumer

class QueryAssistCache(private val projectId: String, private val client: UpsourceClient) {
  private val recentQueries: MutableList<Pair<QueryAssistRequest, QueryAssistData?>> = ArrayList()

  fun computeSuggestions(context: QueryAssistSearchContext, query: String, caret: Int, errorConsumer: Consumer<Throwable>): List<QueryAssistSuggestion>? {
    synchronized(this) {
      // The caret may sit at query.length, just after the last character; any value outside
      // 0..length is rejected before the cache is read.
      if (caret < 0 || caret > query.length) {
        throw IllegalArgumentException()
      }
      val request = QueryAssistRequest(context, query, caret)
      var result: QueryAssistData? = null
      for ((r, data) in recentQueries) {
        if (r == request) {
          result = data
        }
      }
      var saveNullResult = false
      if (result == null) {
        result = client.computeQueryAssistData(projectId, context, query, caret) { t ->
          if (t is UpsourceRequestException && t.errorCode == 100) {
            saveNullResult = true
          }
          errorConsumer.consume(t)
        }
      }
      if (result != null || saveNullResult) {
        val newItem = Pair(request, result)
        recentQueries.remove(newItem)
        recentQueries.add(0, newItem)
        if (recentQueries.size > MAX_CACHE_SIZE) {
          recentQueries.removeAt(recentQueries.size - 1)
        }
      }
      return result?.suggestions
    }
  }

  fun computeStyleRanges(context: QueryAssistSearchContext, query: String, errorConsumer: Consumer<Throwable>): List<QueryAssistStyleRange>? {
    synchronized(this) {
      if (query.isEmpty()) return listOf()
      var request: QueryAssistRequest? = null
      var result: QueryAssistData? = null
      for ((r, data) in recentQueries) {
        // The caret is ignored here, so a query cached by computeSuggestions with caret 5 also
        // supplies its style ranges.
        if (r.context === context && r.query == query) {
          request = r
          result = data
        }
      }
      if (result == null) {
        request = QueryAssistRequest(context, query, 0)
        result = client.computeQueryAssistData(projectId, context, query, 0, errorConsumer)
      }
      if (request != null && result != null) {
        val newItem = Pair(request!!, result)
        recentQueries.remove(newItem)
        recentQueries.add(0, newItem)
        if (recentQueries.size > MAX_CACHE_SIZE) {
          recentQueries.removeAt(recentQueries.size - 1)
        }
      }
      return result?.styleRanges
    }
  }

  /**
   * Key for cache lookups: context is compared by reference, query and caret by value.
   */
  private class QueryAssistRequest(val context: QueryAssistSearchContext, val query: String, val caret: Int) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other?.javaClass != javaClass) return false

      other as QueryAssistRequest

      if (context !== other.context) return false
      if (query != other.query) return false
      if (caret != other.caret) return false

      return true
    }

    override fun hashCode(): Int {
      var result = context.hashCode()
      result = 31 * result + query.hashCode()
      result = 31 * result + caret
      return result
    }
  }

  companion object {
    private const val MAX_CACHE_SIZE = 20
  }
}
