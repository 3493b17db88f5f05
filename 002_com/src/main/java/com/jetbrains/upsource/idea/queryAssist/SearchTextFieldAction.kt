/*
 * Embeds a search field with query-assist completion in a toolbar, with a dropdown button for
 * predefined filters and recent searches on the left and a clear button on the right. Each text
 * change toggles the clear button and asks MarkupUpdater to refresh highlighting.
 * reloadAndApplyMarkup fetches style ranges through loadMarkup, which gets a connector from
 * AuthManager and runs MarkupLoadTask in the background, then swaps the editor's highlighters for
 * new ones. Enter, focus loss and the text setter all lead to actionPerformed(), which trims the
 * query and records it in the recent list. dispose releases the editor and removes the
 * look-and-feel listener.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ide.DataManager
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.DocumentAdapter
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.InplaceButton
import com.intellij.ui.JBColor
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.QueryAssistSearchContext
import com.jetbrains.upsource.idea.client.QueryAssistStyleRange
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.EditorTextFieldEmptyTextWrapper
import com.jetbrains.upsource.idea.util.Util
import icons.UpsourceIcons
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.event.ActionListener
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * predefinedFilters holds pairs of menu label and query text. When queryAssistContext is null,
 * loadMarkup reports null, so no highlighting is ever loaded.
 */
open class SearchTextFieldAction(protected val project: Project,
                                 getPreferredWidth: () -> Int,
                                 emptyText: String,
                                 private val predefinedFilters: List<Pair<String, String>>,
                                 internal val queryAssistContext: QueryAssistSearchContext?) : DumbAwareAction(), CustomComponentAction, Disposable {

  private val panel: JPanel
  /**
   * Assigned in init, so it is non-null from then on. The text getter still falls back to "",
   * while the setter and actionPerformed() dereference it with !!.
   */
  internal var textFieldWrapperForEmptyText: EditorTextFieldEmptyTextWrapper?
  internal var editor: Editor? = null
  /**
   * Created before the text field so the document listener below can call requestUpdating on it.
   */
  internal val markupUpdater: MarkupUpdater
  private val textField: QueryAssistTextField
  internal val dropdownButtonWrapper: JPanel
  private val cleanButton: InplaceButton
  internal val cleanButtonWrapper: JPanel
  /**
   * Most recent first. Holds at most MAX_HISTORY_SIZE entries, with no duplicates and no query
   * equal to a predefined filter.
   */
  private val recentItems = ArrayList<String>()
  private val lafManagerListener: LafManagerListener

  init {
    panel = JPanel(BorderLayout())
    markupUpdater = MarkupUpdater(this)
    textField = QueryAssistTextField(this, getPreferredWidth, PlainTextLanguage.INSTANCE, project, QueryAssistCompletionContributor.DocumentCreator(queryAssistContext))
    val scheme = EditorColorsManager.getInstance().globalScheme
    textField.font = scheme.getFont(EditorFontType.PLAIN)

    textFieldWrapperForEmptyText = EditorTextFieldEmptyTextWrapper(project, textField, emptyText)

    panel.border = IdeBorderFactory.createBorder()
    val textFieldBackgroundColor = JBColor { UIUtil.getTextFieldBackground() }
    textField.background = textFieldBackgroundColor
    panel.background = textFieldBackgroundColor

    val cleanupIcon = if (UIUtil.isUnderDarcula()) UpsourceIcons.CLEAN else UpsourceIcons.CLEAN_LIGHT
    // Clearing goes through the text setter, so it also hides this button and submits the empty
    // query once the field has an editor.
    cleanButton = InplaceButton(null, cleanupIcon, ActionListener { text = "" })
    cleanButton.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

    val icon = if (UIUtil.isUnderDarcula()) UpsourceIcons.COMBO_ARROW else UpsourceIcons.COMBO_BOX_BUTTON_ARROW
    val dropdownButton = InplaceButton(null, icon, ActionListener { showDropdown() })
    dropdownButton.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    dropdownButtonWrapper = NonOpaquePanel(dropdownButton)
    dropdownButtonWrapper.border = IdeBorderFactory.createEmptyBorder(0, 2, 0, 0)
    panel.add(dropdownButtonWrapper, BorderLayout.WEST)

    val textFieldWrapper = NonOpaquePanel(textField)
    textFieldWrapper.border = IdeBorderFactory.createEmptyBorder(TEXT_FIELD_HORIZONTAL_BORDER, TEXT_FIELD_HORIZONTAL_BORDER, TEXT_FIELD_HORIZONTAL_BORDER, TEXT_FIELD_HORIZONTAL_BORDER)
    panel.add(textFieldWrapper, BorderLayout.CENTER)

    cleanButtonWrapper = NonOpaquePanel(cleanButton)
    cleanButtonWrapper.border = IdeBorderFactory.createEmptyBorder(1, 0, 1, TEXT_FIELD_HORIZONTAL_BORDER - 1)
    panel.add(cleanButtonWrapper, BorderLayout.EAST)

    textField.addDocumentListener(object: DocumentAdapter() {
      // Starts as null so the first change always counts. Later events that leave the text
      // unchanged do not trigger a new highlighting request.
      private var oldText: String? = null

      override fun documentChanged(e: DocumentEvent) {
        val newText = text
        if (oldText == null || oldText != newText) {
          oldText = newText
          updateCleanButton()
          markupUpdater.requestUpdating()
        }
      }
    })
    // Sets the initial visibility, since the listener only reacts to later changes.
    updateCleanButton()

    textField.addFocusListener(object : FocusAdapter() {
      override fun focusLost(e: FocusEvent?) {
        // Submits only when the field has an editor. The text setter applies the same check.
        if (textField.editor != null) {
          actionPerformed()
        }
      }
    })

    // Binds Enter on the text field to the submit action. update disables it while a completion
    // lookup is open, so Enter then goes to the lookup instead of submitting.
    object: DumbAwareAction() {
      override fun actionPerformed(e: AnActionEvent) {
        this@SearchTextFieldAction.actionPerformed()
      }
      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = LookupManager.getInstance(project).activeLookup == null
      }
    }.registerCustomShortcutSet(KeyEvent.VK_ENTER, 0, textField)

    // Toggling the field makes it repaint with the new look and feel
    lafManagerListener = LafManagerListener {
      // Disabling and re-enabling the field later on the UI thread forces it to rebuild its
      // appearance.
      Util.invokeLater {
        textField.isEnabled = false
        textField.isEnabled = true
      }
    }
    LafManager.getInstance().addLafManagerListener(lafManagerListener)
  }

  /**
   * Removes the highlighters saved on the editor by the previous call and adds new ones from the
   * loaded ranges. runAfter runs even if the editor is missing or disposed.
   */
  internal fun reloadAndApplyMarkup(runAfter: Runnable) {
    loadMarkup { styleRanges: List<QueryAssistStyleRange>? ->
      val curEditor = editor
      if (curEditor != null && !curEditor.isDisposed) {
        val markupModel = curEditor.markupModel
        val currentHighlighters = curEditor.getUserData(HIGHLIGHTERS_KEY)
        currentHighlighters?.forEach { markupModel.removeHighlighter(it) }

        // A null result (no context, project id, connector or support) clears all highlighting and
        // stores an empty list.
        if (styleRanges != null) {
          val newHighlighters = ArrayList<RangeHighlighter>()
          val documentTextLength = curEditor.document.textLength
          styleRanges.forEach { styleRange ->
            val start = styleRange.start
            val end = styleRange.start + styleRange.length
            // Ranges that fall outside the current document are dropped. For example, start 4 with
            // length 3 on a 6-character text gives end 7 > 6, so it is skipped.
            if (start >= 0 && start <= end && end <= documentTextLength)
              newHighlighters.add(markupModel.addRangeHighlighter(start, end, HighlighterLayer.ADDITIONAL_SYNTAX, styleRange.textAttributes, HighlighterTargetArea.EXACT_RANGE))
          }
          curEditor.putUserData(HIGHLIGHTERS_KEY, newHighlighters)
        }
        else {
          curEditor.putUserData(HIGHLIGHTERS_KEY, listOf<RangeHighlighter>())
        }
      }
      runAfter.run()
    }
  }

  /**
   * The callback receives null when markup cannot be loaded, and an empty list when there is
   * nothing to highlight.
   */
  private fun loadMarkup(callback: (List<QueryAssistStyleRange>?) -> Unit) {
    val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
    val curEditor = editor
    if (curEditor == null || curEditor.isDisposed || queryAssistContext == null || projectId == null || projectId.isEmpty()) {
      callback(null)
      return
    }

    val query = text
    // An empty query needs no server request; it simply clears the markup.
    if (query.isEmpty()) {
      callback(emptyList())
      return
    }

    // Without a connector that supports query-assist code insight, the callback gets null and
    // highlighting is cleared.
    AuthManager.getUpsourceConnector(project, { connector: UpsourceConnector? ->
      if (connector != null && connector.supportsQueryAssistCodeInsight()) {
        Util.runInBackground(project, MarkupLoadTask(connector, projectId, this, query, callback))
      }
      else {
        callback(null)
      }
    }, null, false)
  }

  /**
   * Builds the popup each time it opens: predefined filters first, then a "Recent Searches"
   * separator and the recent queries if any exist.
   */
  private fun showDropdown() {
    val context = DataManager.getInstance().getDataContext(panel)

    val actionList = ArrayList<AnAction>()
    actionList.addAll(predefinedFilters.map { p -> object: DumbAwareAction(p.first) {
      override fun actionPerformed(e: AnActionEvent) {
        // Goes through the text setter, so picking a filter also submits it.
        this@SearchTextFieldAction.text = p.second
      }
    }})
    if (recentItems.isNotEmpty()) {
      actionList.add(Separator("Recent Searches"))
      actionList.addAll(recentItems.map { DropdownItemAction(it, this) })
    }

    val actionGroup = DefaultActionGroup(actionList)
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionGroup, context, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
    popup.showUnderneathOf(panel)
  }

  /**
   * Adds 2 pixels of empty space above and below the shared panel.
   */
  override fun createCustomComponent(presentation: Presentation): JComponent {
    val wrapper = NonOpaquePanel(panel)
    wrapper.border = IdeBorderFactory.createEmptyBorder(2, 0, 2, 0)
    return wrapper
  }

  /**
   * Reading goes through the empty-text wrapper, so it returns "" when the wrapper is null.
   */
  var text: String
    get() = textFieldWrapperForEmptyText?.getText() ?: ""
    set(value) {
      textFieldWrapperForEmptyText!!.setText(value)
      updateCleanButton()
      if (textField.editor != null) {
        actionPerformed()
      }
    }

  /**
   * Changes visibility only when it actually differs.
   */
  private fun updateCleanButton() {
    val visible = text.isNotEmpty()
    if (cleanButtonWrapper.isVisible != visible) {
      cleanButtonWrapper.isVisible = visible
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    actionPerformed()
  }

  /**
   * For example, "  foo " is trimmed to "foo", moved to the front of the recent list, and written
   * back with the caret at its end. It writes to the wrapper directly rather than through the text
   * setter, which would call this method again.
   */
  protected open fun actionPerformed() {
    val query = text.trim()
    if (query.isNotEmpty()) {
      val predefinedQueries = predefinedFilters.map { it.second }
      // A query equal to a predefined filter is never added to the history.
      if (!predefinedQueries.contains(query)) {
        // Removing first keeps an already-present query from appearing twice; it just moves to the
        // front.
        recentItems.remove(query)
        recentItems.add(0, query)

        // At most one item is added per call, so dropping the single oldest entry is enough to
        // stay within the limit. For example, a sixth query evicts the fifth.
        if (recentItems.size > MAX_HISTORY_SIZE)
          recentItems.removeAt(recentItems.size - 1)
      }
    }
    textFieldWrapperForEmptyText!!.setText(query)
    textField.caretModel.moveToOffset(query.length)
  }

  /**
   * Releases the editor only if it exists and is still live, and unregisters the listener added in
   * init.
   */
  override fun dispose() {
    val editor = editor
    if (editor != null && !editor.isDisposed) {
      EditorFactory.getInstance().releaseEditor(editor)
    }
    LafManager.getInstance().removeLafManagerListener(lafManagerListener)
  }

  internal companion object {
    internal val LOG = Logger.getInstance("#com.jetbrains.upsource.idea.queryAssist.SearchTextFieldAction")
    private const val MAX_HISTORY_SIZE = 5
    /**
     * Stored per editor so the next reloadAndApplyMarkup call can find and remove exactly the
     * highlighters it added.
     */
    private val HIGHLIGHTERS_KEY = Key.create<List<RangeHighlighter>>("UPSOURCE_SEARCH_TEXT_FIELD_HIGHLIGHTERS")

    private const val TEXT_FIELD_HORIZONTAL_BORDER = 3
    private const val TEXT_FIELD_HORIZONTAL_BORDERS_TOTAL = TEXT_FIELD_HORIZONTAL_BORDER * 2
  }
}
