/*
 * Provides a base feed item drawn as a single hyperlink label, whose subclasses supply what
 * happens on activation. The inner MyUI builds a panel around the label and repaints it with a
 * selection colour when selected. Clicking the link first selects the item in the feed and then
 * calls actionPerformed. performAction runs the same action directly.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.project.Project
import com.intellij.ui.HyperlinkAdapter
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.upsource.idea.util.HtmlTextPane

import java.awt.BorderLayout
import java.awt.Color

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

abstract class HyperlinkFeedItem(private val text: String) : FeedItem() {
  /**
   * The item object is its own id, so two items match only if they are the same instance.
   */
  override fun getId(): HyperlinkFeedItem = this

  protected abstract fun actionPerformed(feedUI: FeedUI)

  override fun createUI(project: Project, feedComponent: FeedUI): FeedItemUI {
    return MyUI(feedComponent)
  }

  inner class MyUI(private val feedUI: FeedUI) : FeedItemUI() {
    private val label = HyperlinkLabel(text, HtmlTextPane.LINK_COLOR, null, null)
    private val panel: JPanel
    private var selected = false

    init {
      val borderLayout = BorderLayout()
      // getBackground is overridden so that every repaint asks getBackgroundColor and follows the
      // current selected flag.
      panel = object : JPanel(borderLayout) {
        override fun getBackground(): Color {
          return getBackgroundColor()
        }
      }
      label.addHyperlinkListener(object : HyperlinkAdapter() {
        override fun hyperlinkActivated(e: HyperlinkEvent) {
          // The item is selected in the feed before the subclass action runs.
          feedUI.setSelectedItem(item.id, true)
          actionPerformed(feedUI)
        }
      })
      label.isOpaque = false
      panel.add(label, BorderLayout.CENTER)
      FeedItemUI.setDefaultBorder(panel)
    }

    private fun getBackgroundColor(): Color {
      if (selected) {
        val selectedColor = FeedUI.getSelectionBackgroundColor(panel)
        if (selectedColor != null) {
          return selectedColor
        }
      }
      // This fallback is also used when a selected panel gets no selection colour from FeedUI.
      return FeedUI.CONTENT_PANEL_BACKGROUND
    }

    override fun getComponent(): JComponent {
      return panel
    }

    override fun isSelectable(): Boolean {
      return false
    }

    override fun setSelected(value: Boolean) {
      selected = value
      panel.repaint()
    }

    override fun getItem(): HyperlinkFeedItem {
      return this@HyperlinkFeedItem
    }

    /**
     * Always returns true after running the subclass action.
     */
    override fun performAction(): Boolean {
      actionPerformed(feedUI)
      return true
    }
  }
}
