/*
 * Fetches query-assist style ranges for the given text from the connector in run and keeps them in
 * a field. applyResults then hands that field to the callback, so run must come first or the
 * callback receives null.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.jetbrains.upsource.idea.client.QueryAssistStyleRange
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask

class MarkupLoadTask(private val connector: UpsourceConnector,
                         private val projectId: String,
                         private val action: SearchTextFieldAction,
                         private val text: String,
                         private val callback: (List<QueryAssistStyleRange>?) -> Unit) : SimpleTask() {
    private var styleRanges: List<QueryAssistStyleRange>? = null

    override fun run() {
        // Requires the action's query-assist context to be set already, since the non-null
        // assertion throws otherwise.
        styleRanges = connector.computeQueryAssistStyleRanges(
                projectId,
                action.queryAssistContext!!,
                text,
                LoggingThrowableConsumer(SearchTextFieldAction.LOG))
    }

    override fun applyResults() {
        callback(styleRanges)
    }

}
