/*
 * Draws the gutter icon for an editor line that carries one or more discussions, choosing a
 * selected, all-resolved or plain icon and building an HTML tooltip that names the shortcut of the
 * "Upsource.CreateOrShowDiscussion" action. A click runs MyChooseOrShowDiscussionAction, which
 * goes through showDiscussions: several discussions open a chooser popup of MyShowDiscussionAction
 * items, while a single one goes straight to showDiscussion. showDiscussion either re-creates a
 * draft by selecting its range and running a create handler, or toggles the details popup for any
 * other discussion. getShowDiscussionsHandler lets a caret-driven action reach the same path
 * through the renderer registered for the caret's line.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.discussions.details.DiscussionDetailsPopupProvider
import com.jetbrains.upsource.idea.discussions.diff.CreateOrShowDiscussionInDiffAction
import com.jetbrains.upsource.idea.discussions.diff.DiscussionsDiffProvider
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussion

import icons.UpsourceIcons

class DiscussionGutterIconRenderer(private val discussionDatas: Collection<EditorDiscussionData>, private val isSelected: Boolean) : GutterIconRenderer() {
  /**
   * Ids are kept so that equals and hashCode compare renderers by discussion identity and
   * selection, not by the data objects.
   */
  private val discussionIds = discussionDatas.map { it.discussion.discussionId }
  /**
   * True only when every discussion is a LoadedDiscussion with isResolved true, so one draft makes
   * it false; an empty collection gives true.
   */
  private val allResolved = discussionDatas.none { (it.discussion as? LoadedDiscussion)?.isResolved != true }

  /**
   * Selection takes priority, so a selected line shows the selected icon even when all its
   * discussions are resolved.
   */
  override fun getIcon() = when {
    isSelected -> UpsourceIcons.DISCUSSION_SELECTED
    allResolved -> UpsourceIcons.DISCUSSION_RESOLVED
    else -> UpsourceIcons.DISCUSSION
  }

  override fun isNavigateAction() = true

  override fun getTooltipText(): String? {
    val baseText = toPresentableString(discussionDatas)
    if (baseText == null) return null
    val chooseOrShowActionShortcuts = ActionManager.getInstance().getAction("Upsource.CreateOrShowDiscussion").shortcutSet.shortcuts
    // Only the first shortcut of the action is shown, and with no shortcut the hint is left out
    // entirely.
    val shortcut = if (chooseOrShowActionShortcuts.isEmpty()) null else KeymapUtil.getShortcutText(chooseOrShowActionShortcuts[0])
    val shortcutText = if (shortcut == null || shortcut.isEmpty()) ""
      else "<div style=\"margin-top:5px\"><font size=\"2\">Place the caret and press " + shortcut + "</font></div>"
    return "<html>" + baseText + shortcutText + "<html>"
  }

  /**
   * Plain-text variant without the shortcut hint, returning an empty string instead of null when
   * there are no discussions.
   */
  fun getStripeTooltip() = toPresentableString(discussionDatas) ?: ""

  override fun getClickAction(): AnAction = MyChooseOrShowDiscussionAction()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val renderer = other as DiscussionGutterIconRenderer
    // Ids are compared as lists, so the same discussions in a different order make the renderers
    // unequal.
    return isSelected == renderer.isSelected && discussionIds == renderer.discussionIds
  }

  override fun hashCode(): Int {
    var result = discussionIds.hashCode()
    // Combines the same two fields that equals uses, which keeps the equals/hashCode contract.
    result = 31 * result + if (isSelected) 1 else 0
    return result
  }

  private fun showDiscussion(editor: Editor, context: DataContext, discussionData: EditorDiscussionData) {
    // Without a project in the context the click does nothing.
    val project = CommonDataKeys.PROJECT.getData(context) ?: return
    val discussion = discussionData.discussion
    val rangeMarker = discussionData.rangeMarker

    if (discussion is DraftDiscussion) {
      // Offsets past the document end are clamped, so with text length 100 a marker 90..120
      // becomes 90..100; a missing marker gives an empty range at offset 0.
      val start = Math.min(editor.document.textLength, rangeMarker?.startOffset ?: 0)
      val end = Math.min(editor.document.textLength, rangeMarker?.endOffset ?: 0)
      if (0 <= start && start <= end) {
        editor.caretModel.moveToOffset(start)
        editor.selectionModel.setSelection(start, end)
        val text = discussion.data.text
        // A handler from the diff action is tried first; the cast relies on that action id being
        // registered with this type.
        val createHandler = (ActionManager.getInstance().getAction("Upsource.CreateOrShowDiscussionInDiff") as CreateOrShowDiscussionInDiffAction).getCreateDiscussionHandler(context, text)
        if (createHandler != null) {
          createHandler.run()
        }
        else {
          // Outside a diff the draft is re-created directly in this editor for the file in the
          // context.
          CommonDataKeys.VIRTUAL_FILE.getData(context)?.let { file ->
            CreateOrShowDiscussionAction.createDiscussionInEditor(project, file, editor, text, discussion.data.reviewId)
          }
        }
      }
    } else {
      var popup = DiscussionDetailsPopupProvider.getInstance(editor)
      if (popup == null) {
        // When this editor has no details popup, the second editor of a diff viewer found in the
        // context is tried.
        val diffViewer = DiscussionsDiffProvider.getFromContext(context)
        diffViewer?.editor2?.let { popup = DiscussionDetailsPopupProvider.getInstance(it) }
      }
      if (popup == null) return
      val edited = popup!!.getEditedDiscussionData()
      // Clicking the discussion that the popup is already editing closes the popup instead of
      // reopening it.
      if (edited?.discussion?.discussionId == discussion.discussionId) {
        popup!!.hidePopup()
        return
      }
      popup!!.showPopup(discussionData, null)
    }
  }

  private fun showDiscussions(context: DataContext) {
    val editor = CommonDataKeys.EDITOR.getData(context) ?: return
    // With no discussions nothing is shown.
    if (discussionDatas.isEmpty()) return
    if (discussionDatas.size > 1) {
      showChooserPopup(editor)
    }
    else {
      showDiscussion(editor, context, discussionDatas.iterator().next())
    }
  }

  private fun showChooserPopup(editor: Editor) {
    val actionGroup = DefaultActionGroup(discussionDatas.map { MyShowDiscussionAction(it) })
    val actionPopupMenu = ActionManager.getInstance().createActionPopupMenu("unknown", actionGroup)
    val gutterComponentEx = (editor as EditorEx).gutterComponentEx
    // The chooser is anchored at this icon's center in the gutter, and is not shown when no point
    // is returned.
    val point = gutterComponentEx.getCenterPoint(this)
    if (point != null) {
      actionPopupMenu.component.show(gutterComponentEx, point.x, point.y)
    }
  }

  /**
   * Each chooser item is titled with the single-discussion text, such as the first comment's
   * author.
   */
  private inner class MyShowDiscussionAction(private val discussionData: EditorDiscussionData) : DumbAwareAction(toPresentableString(listOf(discussionData))) {
    override fun actionPerformed(e: AnActionEvent) {
      val editor = CommonDataKeys.EDITOR.getData(e.dataContext)
      if (editor != null) {
        showDiscussion(editor, e.dataContext, discussionData)
      }
    }
  }

  private inner class MyChooseOrShowDiscussionAction : DumbAwareAction(toPresentableString(discussionDatas)) {
    override fun actionPerformed(e: AnActionEvent) {
      showDiscussions(e.dataContext)
    }
  }

  companion object {
    /**
     * Examples: three items give "3 Upsource discussions"; a single draft gives "Draft Upsource
     * discussion"; a resolved loaded discussion gets " (resolved)" appended.
     */
    private fun toPresentableString(discussionDatas: Collection<EditorDiscussionData>): String? {
      if (discussionDatas.isEmpty()) return null
      if (discussionDatas.size > 1) return "${discussionDatas.size} Upsource discussions"
      val discussion = discussionDatas.iterator().next().discussion
      if (discussion is DraftDiscussion) return "Draft Upsource discussion"
      val commentsList = discussion.commentsList
      return when {
        commentsList.isEmpty() -> "Empty Upsource discussion"
        else -> "Discussion by ${commentsList[0].author}" + if ((discussion as? LoadedDiscussion)?.isResolved == true) " (resolved)" else ""
      }
    }

    /**
     * Returns null when there is no editor, the caret line has no discussion renderer, or a
     * non-empty selection matches no draft's exact range.
     */
    fun getShowDiscussionsHandler(context: DataContext): Runnable? {
      val editor = CommonDataKeys.EDITOR.getData(context) ?: return null
      val lineNumber = editor.document.getLineNumber(editor.caretModel.offset)
      val renderer = EditorDiscussionsBarProvider.getLineNumber2Highlighter(editor)?.get(lineNumber)?.gutterIconRenderer
      if (renderer is DiscussionGutterIconRenderer) {
        val selectionStart = editor.selectionModel.selectionStart
        val selectionEnd = editor.selectionModel.selectionEnd
        // An empty selection means every discussion on the caret line is shown, as a click on the
        // icon would.
        if (selectionEnd <= selectionStart) return Runnable { renderer.showDiscussions(context) }
        // a selection exactly covering a draft discussion opens that draft
        renderer.discussionDatas.forEach { data ->
          val rangeMarker = data.rangeMarker
          if (data.discussion is DraftDiscussion && rangeMarker != null && rangeMarker.startOffset == selectionStart && rangeMarker.endOffset == selectionEnd) {
            return Runnable { renderer.showDiscussion(editor, context, data) }
          }
        }
      }
      return null
    }
  }
}
