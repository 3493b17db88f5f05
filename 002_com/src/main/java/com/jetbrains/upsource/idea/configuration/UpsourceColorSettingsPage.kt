/*
 * Provides an "Upsource" color settings page whose only editable entries are the three labeled
 * text attribute keys from UpsourceColors. The preview runs the plain-text highlighter over a
 * single space with no tag map, so it shows no colored sample.
 */
package com.jetbrains.upsource.idea.configuration

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage

class UpsourceColorSettingsPage : ColorSettingsPage {

  override fun getIcon(): Nothing? = null

  override fun getHighlighter(): PlainSyntaxHighlighter = PlainSyntaxHighlighter()

  override fun getDemoText(): String = " "

  override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = emptyMap()

  override fun getAttributeDescriptors(): Array<AttributesDescriptor> = ATTRIBUTES_DESCRIPTORS

  override fun getColorDescriptors() = ColorDescriptor.EMPTY_ARRAY

  override fun getDisplayName(): String = "Upsource"

  companion object {
    /**
     * Built once and returned by every getAttributeDescriptors call; each label names the key
     * whose colors the user edits.
     */
    private val ATTRIBUTES_DESCRIPTORS = arrayOf(
      AttributesDescriptor("Discussion in file", UpsourceColors.FILE_DISCUSSION_KEY),
      AttributesDescriptor("Selected discussion in file", UpsourceColors.FILE_DISCUSSION_SELECTED_KEY),
      AttributesDescriptor("Warning in diff", UpsourceColors.WARNING_IN_DIFF_ATTRIBUTES_KEY)
    )
  }
}
