/*
 * Supplies editor helpers: one gathers a set of editor customizations, and the other builds a
 * plain-text EditorTextField for a project from any such set.
 */
@file:JvmName("UIUtilities")

package com.jetbrains.upsource.idea.ui

import com.intellij.openapi.editor.SpellCheckingEditorCustomizationProvider
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.ui.AdditionalPageAtBottomEditorCustomization
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.ui.RightMarginEditorCustomization
import com.intellij.ui.SoftWrapsEditorCustomization
import com.intellij.util.containers.ContainerUtil

fun createEditorFeatures(): MutableSet<EditorCustomization> {
    // A mutable HashSet is returned, so callers may add or drop features before creating a field.
    val features: MutableSet<EditorCustomization> = HashSet()
    // Spell checking is added only when the provider returns a customization, so the set holds
    // three or four entries.
    ContainerUtil.addIfNotNull(features, SpellCheckingEditorCustomizationProvider.getInstance().getEnabledCustomization())
    features.add(RightMarginEditorCustomization(false, -1))
    features.add(SoftWrapsEditorCustomization.ENABLED)
    features.add(AdditionalPageAtBottomEditorCustomization.DISABLED)

    return features
}

fun createPlainTextEditorTextField(project: Project, features: Set<EditorCustomization>): EditorTextField
        = EditorTextFieldProvider.getInstance().getEditorField(FileTypes.PLAIN_TEXT.language, project, features)
