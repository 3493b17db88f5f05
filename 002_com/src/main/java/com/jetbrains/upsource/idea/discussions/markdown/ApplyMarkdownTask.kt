/*
 * Functional interface taking MarkdownAware/HTML pairs plus a completion callback.
 */
package com.jetbrains.upsource.idea.discussions.markdown

fun interface ApplyMarkdownTask {
  fun run(componentAndHtmlList: List<Pair<MarkdownAware, String>>, callback: () -> Unit)
}
