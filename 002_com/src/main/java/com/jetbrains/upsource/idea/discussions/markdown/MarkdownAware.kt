/*
 * Exposes markdown source text and the task that loads rendered HTML.
 */
package com.jetbrains.upsource.idea.discussions.markdown

interface MarkdownAware {
  val textToMarkdown: String
  val applyTask: ApplyMarkdownTask
}
