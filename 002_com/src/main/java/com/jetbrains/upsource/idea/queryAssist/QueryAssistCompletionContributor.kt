/*
 * Offers server-computed completion in text fields whose PSI file carries a search context, which
 * DocumentCreator attaches under a private key. fillCompletionVariants asks the connector from
 * AuthManager for suggestions at the caret. doFillVariants then turns each suggestion into a
 * lookup element whose insert handler rewrites the whole document and moves the caret.
 * getSearchContext is the common gate for this class and for QueryAssistCharFilter.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.LanguageTextField
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.QueryAssistSearchContext
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer

class QueryAssistCompletionContributor : CompletionContributor(), DumbAware {

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val file = parameters.originalFile
    val searchContext = getSearchContext(file) ?: return
    // The server filters the results, so the IDE prefix matcher is reset to empty unless it
    // already is.
    var set = if (result.prefixMatcher.prefix == "") result else result.withPrefixMatcher("")
    val project = file.project
    val text = parameters.originalFile.text
    val offset = parameters.offset
    val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
    // A missing project id, connector or query-assist support stops completion with no items.
    AuthManager.getInstance(project)?.compute { connector ->
      if (projectId == null || projectId.isEmpty() || connector == null || !connector.supportsQueryAssistCodeInsight()) {
        set.stopHere();
        return@compute
      }
      val suggestions = connector.computeQueryAssistSuggestions(projectId, searchContext, text, offset, LoggingThrowableConsumer(LOG))
      if (suggestions == null || suggestions.isEmpty()) {
        set.stopHere()
        return@compute
      }
      val completionItems = suggestions.map {
        MyCompletionItem(it.prefix + it.value + it.suffix, it.description, it.completionStart, it.completionEnd, it.caret)
      }
      // Suggestions are non-empty here, and the earliest start becomes the matcher prefix start.
      // For example, text "author: jo" with offset 10 and starts 8 and 9 gives the prefix "jo".
      val commonCompletionStart = completionItems.minByOrNull { it.completionStart }!!.completionStart
      set = if (commonCompletionStart < offset) set.withPrefixMatcher(text.substring(commonCompletionStart, offset)) else set
      doFillVariants(text, offset, completionItems, commonCompletionStart, set)
      set.stopHere()
    }
  }

  private fun doFillVariants(text: String,
                             offset: Int,
                             completionItems: List<MyCompletionItem>,
                             commonCompletionStart: Int,
                             result: CompletionResultSet) {
    // This is the character left of the caret, or null at the start of the text.
    val charBefore: Char? = if (text.isNotEmpty() && offset > 0) text[offset - 1] else null
    for (completionItem in completionItems) {
      // Items that start after the common start are padded so that every lookup string lines up
      // with the matcher prefix. For example, common start 8 and item start 9 gives "j".
      val lookupPrefix = text.substring(commonCompletionStart, completionItem.completionStart)
      // The normal result keeps the text after the caret, while the replacement result drops it up
      // to completionEnd.
      val newTextNormal = text.substring(0, completionItem.completionStart) + completionItem.value + text.substring(offset)
      val newTextReplacement = text.substring(0, completionItem.completionStart) + completionItem.value + text.substring(completionItem.completionEnd)
      // Skips a suggestion that is only the empty pair right after its opener, such as "()" typed
      // after '('.
      if (PAIR_DELIMITERS.containsKey(charBefore) && completionItem.value == "" + charBefore + PAIR_DELIMITERS[charBefore]) {
        continue
      }
      val itemText = lookupPrefix + completionItem.value
      result.addElement(LookupElementBuilder.create(itemText)
                          .withTypeText(completionItem.description, true)
                          .withCaseSensitivity(false)
                          .withInsertHandler { context, _ ->
                            // Tab also replaces the text up to the end of the completed token
                            context.document.setText(if (context.completionChar == '\t') newTextReplacement else newTextNormal)
                            // The caret is an absolute offset in the rewritten text.
                            context.editor.caretModel.moveToOffset(completionItem.caret)
                          })
    }
  }

  override fun invokeAutoPopup(position: PsiElement, typeChar: Char) = getSearchContext(position) != null

  private class MyCompletionItem(val value: String,
                                 val description: String,
                                 val completionStart: Int,
                                 val completionEnd: Int,
                                 val caret: Int)

  /**
   * Tags the field's PSI file so that completion and the char filter recognise it; a null context
   * leaves the file untagged.
   */
  class DocumentCreator(private val queryAssistContext: QueryAssistSearchContext?) : LanguageTextField.SimpleDocumentCreator() {

    override fun customizePsiFile(file: PsiFile) {
      if (queryAssistContext != null) {
        file.putUserData(SEARCH_CONTEXT_KEY, queryAssistContext)
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance("#com.jetbrains.upsource.idea.queryAssist.QueryAssistCompletionContributor")

    private val SEARCH_CONTEXT_KEY = Key.create<QueryAssistSearchContext>("UPSOURCE_QUERY_ASSIST_SEARCH_CONTEXT")
    /**
     * Maps opening characters to their closers.
     */
    val PAIR_DELIMITERS = mapOf('(' to ')', '[' to ']', '"' to '"')

    fun getSearchContext(element: PsiElement) = element.containingFile?.getUserData(SEARCH_CONTEXT_KEY)
  }
}
