/*
 * Stacks a comment editor above a live markdown preview of its encoded text. Each document change
 * schedules a preview refresh 300 ms later and cancels any pending one, so a burst of typing ends
 * in a single render. While a render is running, further changes only set a flag, and the render's
 * completion callback then schedules one more refresh.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.uiDesigner.core.GridConstraints
import com.intellij.uiDesigner.core.GridLayoutManager
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.discussions.markdown.CommentLabel
import com.jetbrains.upsource.idea.discussions.markdown.MarkdownUtil
import com.jetbrains.upsource.idea.util.Util

/**
 * Places a component in the single column of the given row, filling its cell in both directions.
 */
private fun createGridConstraints(rowIndex: Int): GridConstraints {
  val result = GridConstraints()
  result.row = rowIndex
  result.column = 0
  result.fill = GridConstraints.FILL_BOTH
  return result
}

class EditCommentTextAreaWithPreviewComponent(parentDisposable: Disposable, private val project: Project)
  : NonOpaquePanel(GridLayoutManager(2, 1)), Disposable
{
  val textArea = EditCommentTextAreaComponent(project)
  private val previewLabel = CommentLabel.create(this, project, UIUtil.getLabelForeground(), "")

  // Set from assigning the preview text until MarkdownUtil.render calls back.
  private var isUpdating = false
  // Records that the text changed during a render, so the callback refreshes again.
  private var updateAgain = false

  private val previewUpdatingRunnable = Runnable {
    isUpdating = true
    previewLabel.text = textArea.getText()
    MarkdownUtil.render(project, listOf(previewLabel.component)) {
      isUpdating = false
      if (updateAgain) {
        updateAgain = false
        schedulePreviewUpdating()
      }
    }
  }

  init {
    // Ties this panel's disposal to the parent's lifetime.
    Disposer.register(parentDisposable, this)

    add(textArea, createGridConstraints(0))
    add(previewLabel.component, createGridConstraints(1))

    textArea.addListener(object : EditCommentTextAreaComponent.Listener() {
      override fun documentChanged() {
        schedulePreviewUpdating()
      }
    })
  }

  fun schedulePreviewUpdating() {
    if (isUpdating) {
      updateAgain = true
      return
    }
    Util.cancelInvocation(previewUpdatingRunnable)
    Util.invokeAfterDelay(previewUpdatingRunnable, 300)
  }

  override fun dispose() {}
}
