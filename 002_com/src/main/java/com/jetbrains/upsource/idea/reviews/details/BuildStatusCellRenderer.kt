/*
 * Renders the build column of the revisions table as a single centered icon chosen from the row's
 * list of builds.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.client.BuildInfo
import com.jetbrains.upsource.idea.client.BuildStatus
import java.awt.Component
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer

/**
 * Shows one icon for the row's builds: failed if any failed, else in progress if any runs, else
 * success if any succeeded.
 */
internal class BuildStatusCellRenderer : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    // The value is not passed to super, so no text shows, and focus is always drawn off.
    super.getTableCellRendererComponent(table, null, isSelected, false, row, column)
    // A non-list value counts as having no builds.
    val statuses = (value as? List<*>)?.map { (it as BuildInfo).status } ?: emptyList()
    // Statuses are checked in priority order. For example, [SUCCESS, FAILED] gives FAILED, and an
    // empty list gives null, whose icon computeIcon decides.
    val status = listOf(BuildStatus.FAILED, BuildStatus.IN_PROGRESS, BuildStatus.SUCCESS).firstOrNull { it in statuses }
    icon = ReviewChangesPanel.computeIcon(status)
    horizontalAlignment = SwingConstants.CENTER
    return this
  }
}
