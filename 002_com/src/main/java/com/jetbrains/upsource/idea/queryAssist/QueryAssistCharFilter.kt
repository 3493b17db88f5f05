/*
 * Decides how typed characters affect the completion popup, only in files that carry a
 * query-assist search context.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup

class QueryAssistCharFilter : CharFilter() {
  override fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup): Result? {
    val psiFile = lookup.psiFile ?: return null
    QueryAssistCompletionContributor.getSearchContext(psiFile) ?: return null
    // An opening delimiter closes the popup, and any other character extends the lookup prefix.
    return if (QueryAssistCompletionContributor.PAIR_DELIMITERS.containsKey(c)) Result.HIDE_LOOKUP else Result.ADD_TO_PREFIX
  }
}
