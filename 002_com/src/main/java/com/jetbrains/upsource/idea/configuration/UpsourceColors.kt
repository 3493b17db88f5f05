/*
 * Declares the text attribute keys for Upsource discussions and diff warnings; @JvmField exposes
 * each as a static field for Java code.
 */
package com.jetbrains.upsource.idea.configuration

import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.TextAttributesKey

import kotlin.jvm.JvmField

object UpsourceColors {
  @JvmField
  val FILE_DISCUSSION_KEY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("UPSOURCE_FILE_DISCUSSION")

  /**
   * Inherits the search result attributes unless a scheme sets its own.
   */
  @JvmField
  val FILE_DISCUSSION_SELECTED_KEY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("UPSOURCE_FILE_DISCUSSION_SELECTED", EditorColors.TEXT_SEARCH_RESULT_ATTRIBUTES)

  /**
   * Inherits the standard warning attributes unless a scheme sets its own.
   */
  @JvmField
  val WARNING_IN_DIFF_ATTRIBUTES_KEY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("UPSOURCE_WARNING_IN_DIFF", CodeInsightColors.WARNINGS_ATTRIBUTES)
}
