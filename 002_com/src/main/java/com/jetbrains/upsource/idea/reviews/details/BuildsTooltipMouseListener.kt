/*
 * Mouse-motion listener on the revisions table that keeps at most one build tooltip open. Each
 * move either keeps the current tooltip, or replaces it with one for the new cell, or just hides
 * it when the new cell has no builds.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ide.IdeTooltipManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ColorUtil
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.upsource.idea.client.BuildInfo
import com.jetbrains.upsource.idea.client.BuildStatus
import com.jetbrains.upsource.idea.ui.TableTooltipWithBrowserLinks
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

/**
 * Over the build column, shows the row's builds with links to them; the tooltip stays while the
 * pointer is in its cell or moves towards it.
 */
internal class BuildsTooltipMouseListener(private val panel: ReviewChangesPanel) : MouseMotionAdapter() {
  /**
   * The last tooltip shown; it is cleared on every move that does not keep it.
   */
  private var tooltip: TableTooltipWithBrowserLinks? = null

  override fun mouseMoved(e: MouseEvent) {
    val table = panel.revisionsTable
    val row = table.rowAtPoint(e.point)
    val column = table.columnAtPoint(e.point)
    val current = tooltip
    if (current != null && current.isVisible()) {
      // Returning here also skips rebuilding the html, so moving within one cell does not reopen
      // the tooltip on every move.
      if (current.row == row && current.column == column || current.isMovingForward(RelativePoint(e))) return
      current.hide()
    }
    tooltip = null
    // Negative indexes mean the pointer is outside any cell. The view index is converted so that
    // reordered columns still map to model column 2.
    if (row < 0 || column < 0 || table.convertColumnIndexToModel(column) != 2) return
    val builds = (table.getValueAt(row, column) as? List<*>)?.filterIsInstance<BuildInfo>()
    if (builds.isNullOrEmpty()) return
    val text = builds.joinToString("<br>", "<html>", "</html>") { build ->
      val name = StringUtil.escapeXml(build.name ?: "")
      val url = build.url
      val link = if (url == null) name else "<a href=\"$url\">$name</a>"
      val color = when (build.status) {
        BuildStatus.SUCCESS -> ReviewChangesPanel.SUCCESS_COLOR
        BuildStatus.FAILED -> ReviewChangesPanel.FAILED_COLOR
        else -> null
      }
      // For example, IN_PROGRESS becomes "in progress" and is shown uncolored, while FAILED
      // becomes "failed" in the failed color.
      val status = build.status?.name?.lowercase()?.replace('_', ' ') ?: ""
      if (color == null) "$link $status" else "$link <font color=\"#${ColorUtil.toHex(color)}\">$status</font>"
    }
    tooltip = TableTooltipWithBrowserLinks(table, e.point, text, row, column).also { IdeTooltipManager.getInstance().show(it, false) }
  }
}
