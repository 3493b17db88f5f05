/*
 * Lets the model recompute column widths on every layout pass, before the standard layout
 * positions the columns.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ui.table.JBTable

/**
 * The revisions table: fixed widths for all columns but the message, which takes the rest.
 */
internal class RevisionsTable(panel: ReviewChangesPanel, private val model: VcsRevisionsTableModel) : JBTable(model) {
  override fun doLayout() {
    model.adjustColumnWidths(this)
    super.doLayout()
  }
}
