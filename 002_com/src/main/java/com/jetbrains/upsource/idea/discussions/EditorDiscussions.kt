/*
 * Holds the discussion data for one editor in a map with keys of any type, and stores it on the
 * editor itself under a private user-data key, so getFrom reads what putTo last stored.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class EditorDiscussions(val discussionMap: Map<Any, EditorDiscussionData>) {

  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o == null || javaClass != o.javaClass) return false

    val that = o as EditorDiscussions

    // Delegates to map equality, so per-key values are compared with EditorDiscussionData.equals,
    // including marker offsets.
    return discussionMap == that.discussionMap
  }

  override fun hashCode(): Int {
    return discussionMap.hashCode()
  }

  companion object {

    private val KEY = Key.create<EditorDiscussions>("UPSOURCE_EDITOR_DATA")

    fun getFrom(editor: Editor): EditorDiscussions? {
      return editor.getUserData<EditorDiscussions>(KEY)
    }

    /**
     * Passing null removes the stored value.
     */
    fun putTo(editor: Editor, editorData: EditorDiscussions?) {
      editor.putUserData(KEY, editorData)
    }
  }
}
