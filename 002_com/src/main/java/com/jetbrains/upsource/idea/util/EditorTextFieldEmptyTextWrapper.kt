/*
 * Shows grey placeholder text in an EditorTextField while it is unfocused and has no real text. It
 * writes the placeholder into the document and covers it with a highlighter in the disabled label
 * colour. Focus changes and setText both go through updateEditor. emptyTextShown and the
 * highlighter stored in the editor's user data together record whether the document now holds the
 * placeholder.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.ui.EditorTextField
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.KeyboardFocusManager
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

/**
 * Wrapper for EditorTextField that shows specific text in case field is empty and non focused.
 */
class EditorTextFieldEmptyTextWrapper(private val project: Project, private val textField: EditorTextField, private val emptyText: String) {

  /**
   * True while the document holds emptyText rather than user input.
   */
  private var emptyTextShown = false

  init {
    textField.addFocusListener(object : FocusAdapter() {
      override fun focusGained(e: FocusEvent?) {
        updateEditor(textField.editor)
      }

      override fun focusLost(e: FocusEvent?) {
        updateEditor(textField.editor)
      }
    })
  }

  fun getText(): String {
    // Callers never see the placeholder; real text comes back trimmed.
    return if (emptyTextShown) "" else textField.text.trim()
  }

  fun setText(value: String) {
    if (getText() != value) {
      // The placeholder is cleared before writing so the new value is not mixed with it.
      // updateEditor then adds it back only if the field is unfocused and the value is blank:
      // setText("abc") while unfocused leaves "abc" shown.
      removeEmptyText(textField.editor)
      textField.text = value
      updateEditor(textField.editor)
    }
  }

  private fun addEmptyText(editor: Editor) {
    val document = editor.document

    // Do nothing if it's already has the empty text highlighter
    val oldHighlighter = editor.getUserData(EMPTY_TEXT_HIGHLIGHTER_KEY)
    if (oldHighlighter != null) return

    // Do nothing if it's not first-time set-up, but already has real text
    if (!emptyTextShown && document.text.trim().isNotEmpty()) return

    // Set up empty text
    emptyTextShown = true
    WriteCommandAction.runWriteCommandAction(project, {
      document.text = emptyText
    })
    val attrs = TextAttributes(JBColor { UIUtil.getLabelDisabledForeground() }, null, null, null, Font.PLAIN)
    // The layer sits above syntax highlighting so the grey colour shows, and the range covers
    // exactly the placeholder characters.
    val emptyTextHighlighter = editor.markupModel.addRangeHighlighter(0, emptyText.length, HighlighterLayer.SYNTAX + 1000,
                                                                      attrs, HighlighterTargetArea.EXACT_RANGE)
    editor.putUserData(EMPTY_TEXT_HIGHLIGHTER_KEY, emptyTextHighlighter)
  }

  private fun removeEmptyText(editor: Editor?) {
    if (editor == null) return
    emptyTextShown = false
    WriteCommandAction.runWriteCommandAction(project, {
      editor.document.text = ""
    })
    val emptyTextHighlighter = editor.getUserData(EMPTY_TEXT_HIGHLIGHTER_KEY)
    if (emptyTextHighlighter != null) {
      editor.markupModel.removeHighlighter(emptyTextHighlighter)
      editor.putUserData(EMPTY_TEXT_HIGHLIGHTER_KEY, null)
    }
  }

  fun updateEditor(editor: Editor?) {
    if (editor == null || project.isDisposed) return
    val keyboardOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
    // Any focus owner other than this editor's content component counts as unfocused, including
    // null.
    if (keyboardOwner !== editor.contentComponent) {
      addEmptyText(editor)
    }
    else if (emptyTextShown) {
      removeEmptyText(editor)
    }
  }

  companion object {
    private val EMPTY_TEXT_HIGHLIGHTER_KEY = Key.create<RangeHighlighter>("EMPTY_TEXT_HIGHLIGHTER")
  }
}
