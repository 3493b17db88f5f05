/*
 * Completion provider that asks the server, through the project's authorized connector, for
 * reviews of the configured project. It turns each review into a lookup element keyed by its
 * review id.
 */
package com.jetbrains.upsource.idea.reviews

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.textCompletion.TextCompletionProvider
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer

/**
 * Offers the ids of the project's latest reviews, with their titles, in the review id field.
 */
class ReviewIdCompletionProvider(private val project: Project) : TextCompletionProvider {

  override fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet) {
    val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
    // The project id is read before the connector call. Inside compute, nothing is added when the
    // id is null or empty or when no connector is given.
    AuthManager.getInstance(project)?.compute { connector ->
      if (projectId.isNullOrEmpty() || connector == null) return@compute
      // The typed prefix is not sent, since the query is empty and the result set filters by
      // prefix itself. A null result adds nothing, and errors go to the logging consumer.
      val reviews = connector.client.reviewsClient.loadReviews(projectId, "", LIMIT, LoggingThrowableConsumer(LOG))?.first ?: return@compute
      for (review in reviews) {
        // The true flag shows the title as grayed type text beside the id.
        result.addElement(LookupElementBuilder.create(review.reviewId).withTypeText(review.title, true))
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ReviewIdCompletionProvider::class.java)
    /**
     * Upper bound on reviews requested per completion call.
     */
    private const val LIMIT = 100
  }
}
