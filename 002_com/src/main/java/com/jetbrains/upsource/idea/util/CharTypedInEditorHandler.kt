/*
 * Collects per-editor character listeners in the editor's user data. charTyped runs on each
 * keystroke in an editor and passes the character to every listener stored for that editor.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile

class CharTypedInEditorHandler : TypedHandlerDelegate() {
  companion object {
    private val KEY = Key.create<MutableList<(Char) -> Unit>>("UPSOURCE_CHAR_TYPED_LISTENERS")

    fun installCharTypedListener(editor: Editor, listener: (Char) -> Unit) {
      // The first call creates the list, and later calls append to the same list, which
      // putUserData stores again.
      val userData = editor.getUserData(KEY) ?: ArrayList()
      userData.add(listener)
      editor.putUserData(KEY, userData)
    }
  }

  override fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result {
    val userData = editor.getUserData(KEY) ?: emptyList()
    userData.forEach { it(c) }
    return Result.CONTINUE
  }
}
