/*
 * Wraps a plain-text editor field for writing a comment that can mention users. Typing '@' or
 * pressing the code-completion shortcut opens a user chooser when that '@' starts a word; the
 * chosen name is inserted after it and recorded in a mention list. getText encodes the visible
 * text together with that list through MentionUtils, and setText decodes stored text back into
 * visible text plus mentions, replacing the list. Document edits are forwarded to registered
 * Listener objects in the order they were added.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.event.DocumentAdapter
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.panels.NonOpaquePanel
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.discussions.Mention
import com.jetbrains.upsource.idea.discussions.MentionUtils
import com.jetbrains.upsource.idea.ui.createEditorFeatures
import com.jetbrains.upsource.idea.ui.createPlainTextEditorTextField
import com.jetbrains.upsource.idea.util.CharTypedInEditorHandler
import com.jetbrains.upsource.idea.util.UsersUtil
import com.jetbrains.upsource.idea.util.Util

import java.awt.BorderLayout
import java.awt.Dimension
import kotlin.math.max
import kotlin.math.min

class EditCommentTextAreaComponent(private val project: Project) : NonOpaquePanel(BorderLayout()) {
  private val listeners = ArrayList<Listener>()
  /**
   * Entries are only appended by addMention or replaced wholesale by setText.
   */
  private var mentions: MutableList<Mention> = ArrayList()

  val editorTextField: EditorTextField

  /**
   * True from a focus request until focus settles, so a pending transfer already counts as
   * focused.
   */
  private var focusTransferred = false

  init {
    val editorFeatures = createEditorFeatures()
    editorFeatures.add(EditorCustomization { editor: EditorEx ->
      editor.document.addDocumentListener(object : DocumentAdapter() {
        override fun documentChanged(e: DocumentEvent) {
          fireDocumentChanged()
        }
      })
      CharTypedInEditorHandler.installCharTypedListener(editor, { c ->
        if (c == '@') {
          // Deferred because showMentionsPopup requires the typed '@' to be the character just
          // before the caret.
          Util.invokeLater { showMentionsPopup() }
        }
      })
    })
    editorTextField = createPlainTextEditorTextField(project, editorFeatures)

    setAddMentionAction()
    add(editorTextField, BorderLayout.CENTER)
  }

  /**
   * Reuses the IDE's code-completion shortcut inside this field to open the mention chooser, and
   * registers nothing if that action has no shortcuts.
   */
  private fun setAddMentionAction() {
    val codeCompletionAction = ActionManager.getInstance().getAction(IdeActions.ACTION_CODE_COMPLETION)
        ?: return
    val shortcutSet = codeCompletionAction.shortcutSet ?: return
    if (shortcutSet.shortcuts.isEmpty()) return

    object: DumbAwareAction() {
      override fun actionPerformed(e: AnActionEvent) {
        showMentionsPopup()
      }
    }.registerCustomShortcutSet(shortcutSet, editorTextField)
  }

  internal fun fireDocumentChanged() {
    for (listener in listeners) {
      listener.documentChanged()
    }
  }

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  internal fun showMentionsPopup() {
    val position = getCaretPosition()
    // The chooser opens only when the caret sits right after an '@' that begins the text or
    // follows a space or newline; for example, 'hi @' with caret 4 passes, but 'a@' with caret 2
    // does not.
    if (position < 1) {
      return
    }
    val text = editorTextField.text
    if (text[position - 1] != '@') {
      return
    }
    if (position > 1) {
      val characterBeforeAtSign = text[position - 2]
      if (characterBeforeAtSign != ' ' && characterBeforeAtSign != '\n') {
        return
      }
    }

    UsersUtil.showUsersForMentionChooserPopup(project, emptySet(), RelativePoint.getCenterOf(this),
                                              "Add Mention", this) { info ->
      WriteCommandAction.runWriteCommandAction(project) {
        val document = editorTextField.document
        // The name goes at the captured position, just after the '@', and the caret then moves
        // past it; for example, position 4 and name 'ann' give offset 7.
        document.insertString(position, info.name)
      }
      val editor = editorTextField.editor
      editor?.caretModel?.moveToOffset(position + info.name.length)
      addMention(info)
    }
  }

  fun addMention(info: FullUserInfo) {
    val userId = info.userId
    val userName = info.name
    mentions.add(Mention(userId, userName))
  }

  fun append(text: String) {
    WriteCommandAction.runWriteCommandAction(project) {
      val document = editorTextField.document
      document.insertString(document.textLength, text)
    }
    val editor = editorTextField.editor
    // Moves the caret to the end of the document, after the appended text.
    editor?.caretModel?.moveToOffset(editorTextField.document.textLength)
  }

  fun resetPreferredSize() {
    // reset preferred size to return the component to normal state before setting new preferred size
    setPreferredSize(null)
    // preferredSize is read after clearing, so it is the computed size, which the override then
    // raises to at least MIN_PREFERRED_HEIGHT.
    setPreferredSize(preferredSize)
  }

  override fun setPreferredSize(size: Dimension?) {
    // Only the height is clamped, and null passes through so the computed size is used again.
    super.setPreferredSize(if (size != null && size.height < MIN_PREFERRED_HEIGHT) Dimension(size.width, MIN_PREFERRED_HEIGHT) else size)
  }

  fun getText(): String {
    return MentionUtils.encode(editorTextField.text, mentions)
  }

  fun setText(text: String) {
    val textAndMentions = MentionUtils.decode(text, false)
    // Copied into a new mutable list so that later addMention calls can append to it.
    mentions = ArrayList(textAndMentions.second)
    editorTextField.setText(textAndMentions.first)
  }

  fun requestFocusToTextArea() {
    focusTransferred = true
    val instance = IdeFocusManager.getGlobalInstance()
    instance.requestFocus(editorTextField, true)
    instance.doWhenFocusSettlesDown {
      focusTransferred = false
    }
  }

  val isTextAreaFocusedOrWaitingFor: Boolean
    get() {
      val focusManager = IdeFocusManager.getGlobalInstance()
      // True while a requested transfer is pending, or when the current focus owner is the focused
      // component inside the editor field.
      return focusTransferred || focusManager.focusOwner === focusManager.getFocusedDescendantFor(editorTextField)
    }

  fun getCaretPosition(): Int {
    // Returns 0 when the field has no editor yet.
    return editorTextField.editor?.caretModel?.offset ?: 0
  }

  fun setCaretPosition(position: Int) {
    val caretModel = editorTextField.editor?.caretModel
    // The offset is clamped to 0..text length; for example, 99 in a 10-character text moves the
    // caret to 10.
    caretModel?.moveToOffset(max(0, min(editorTextField.text.length, position)))
  }

  /**
   * Open with a no-op default, so subscribers override only the callbacks they need.
   */
  open class Listener {
    open fun documentChanged() {
    }
  }

  private companion object {
    private const val MIN_PREFERRED_HEIGHT = 70
  }
}
