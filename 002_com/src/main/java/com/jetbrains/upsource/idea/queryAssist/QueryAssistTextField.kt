/*
 * Language text field for the query-assist search box. When its editor is created, it configures
 * that editor and registers it with the SearchTextFieldAction. It then queues a markup update and
 * an empty-text refresh. Its preferred width is a supplied width minus the action's buttons.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.intellij.codeInsight.AutoPopupController
import com.intellij.openapi.editor.SpellCheckingEditorCustomizationProvider
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.ui.LanguageTextField
import com.jetbrains.upsource.idea.util.Util
import java.awt.Dimension

class QueryAssistTextField internal
constructor(private val action: SearchTextFieldAction,
            private val preferredWidth: () -> Int,
            language: PlainTextLanguage,
            project: Project,
            documentCreator: QueryAssistCompletionContributor.DocumentCreator) : LanguageTextField(language, project, "", documentCreator) {

    override fun createEditor(): EditorEx {
        val editor = super.createEditor()

        // The disabled spell-checking customization may be absent, so it is applied only when
        // non-null.
        val spellCheckingCustomization = SpellCheckingEditorCustomizationProvider.getInstance().disabledCustomization
        spellCheckingCustomization?.customize(editor)

        editor.putUserData(AutoPopupController.ALWAYS_AUTO_POPUP, true)
        editor.setBorder(null)

        // The action must hold the editor before the queued markup update and empty-text refresh
        // run.
        action.editor = editor
        Util.invokeLater { action.markupUpdater.requestUpdating() }
        Util.invokeLater { action.textFieldWrapperForEmptyText?.updateEditor(editor) }

        return editor
    }

    override fun getPreferredSize(): Dimension {
        // Example: supplied width 300, dropdown button 20 and clear button 16 give 300-6-20-16=258
        // with text, or 274 when the text is empty.
        val preferredSize = super.getPreferredSize()
        // leave room for the dropdown button and, when there is text, the clear button
        preferredSize.width = preferredWidth() - 6 -
                action.dropdownButtonWrapper.preferredSize.width -
                if (action.text.isNotEmpty()) action.cleanButtonWrapper.preferredSize.width else 0
        return preferredSize
    }
}
