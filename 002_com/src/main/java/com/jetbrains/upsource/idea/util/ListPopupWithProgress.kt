/*
 * Shows a popup with a filterable list whose items are loaded in the background, with a progress
 * command button in the popup. The constructor builds the list, the renderer and the popup. show()
 * then either schedules a FilterPollingDataLoader on an Alarm, or runs one background task that
 * calls loadData("") and adds the results to listModel on the UI thread. listModel, list and
 * progressCommandButton are shared with the loader and the progress indicator. Subclasses supply
 * loadData and may override presentation, selection, close handling and builder setup.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupAdapter
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.ui.CollectionListModel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.ScreenUtil
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBList
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.speedSearch.ListWithFilter
import com.intellij.util.Alarm
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.ui.UpsourcePopupChooserBuilder

import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.DefaultListCellRenderer
import javax.swing.SwingUtilities

// To show progress when loading all data here
abstract class ListPopupWithProgress<T>(title: String,
                                        private val visibleRowCount: Int,
                                        minWidth: Int,
                                        private val reloadIfSearchFilterChanged: Boolean) {

  /**
   * Starts empty and is only filled from loaded data on the UI thread; the list and its speed
   * search read from it.
   */
  internal val listModel = CollectionListModel<T>(emptyList<T>())

  internal val list: JBList = Util.createListComponent(listModel)
  internal val progressCommandButton = ProgressCommandButton()

  companion object {
    internal val LOG = Logger.getInstance(ListPopupWithProgress::class.java)
  }

  val innerPopup: JBPopup

  init {
    // The cell shows getPresentationString of the item, not the raw item, so the displayed text is
    // the same text the filter namer matches; null values render as null.
    Util.setListCellRenderer(list, object: DefaultListCellRendererEx() {
      override fun doGetListCellRendererComponent(list: Component,
                                                  value: Any?,
                                                  index: Int,
                                                  isSelected: Boolean,
                                                  cellHasFocus: Boolean): Component {
        super.doGetListCellRendererComponent(list, if (value != null) getPresentationString(value as T) else null, index, isSelected, cellHasFocus)

        border = IdeBorderFactory.createEmptyBorder(3, 3, 3, 3)

        return this
      }
    })

    val popupBuilder = JBPopupFactory.getInstance().createListPopupBuilder(list)
        .setMovable(true)
        .setResizable(false)
        .setRequestFocus(true)
        .setCloseOnEnter(false)
        .setTitle(title)
        .setCommandButton(progressCommandButton)
        .setMinSize(Dimension(minWidth, 0))
        .setFilteringEnabled(getItemsNamer())
        .setItemChoosenCallback {
          // Does nothing when no row is selected. Because setCloseOnEnter is false, closing is
          // left to onItemChosen.
          selectedValue?.let { onItemChosen(it) }
        }
        .addListener(object: JBPopupAdapter() {
          override fun onClosed(event: LightweightWindowEvent) {
            onClosed(event.isOk)
          }
        })

    // This hook runs before createPopup, so builder changes made by subclasses take effect.
    setupPopupBuilder(UpsourcePopupChooserBuilder(popupBuilder))

    innerPopup = popupBuilder.createPopup()

    // Ties the button's lifetime to the popup, so disposing the popup also disposes the button.
    Disposer.register(innerPopup, progressCommandButton)
  }

  protected open fun setupPopupBuilder(popupBuilder: UpsourcePopupChooserBuilder) {
  }

  open val selectedValue: T?
    get() = list.selectedValue as T?

  protected open fun getItemsNamer(): (Any) -> String? {
    // Overriding getPresentationString changes both the rendered text and the text speed search
    // filters on.
    return { getPresentationString(it as T) }
  }

  protected open fun getPresentationString(t: T): String {
    return t.toString()
  }

  var listRenderer: DefaultListCellRenderer
    get() = list.cellRenderer as DefaultListCellRenderer
    set(renderer) {
      Util.setListCellRenderer(list, renderer)
    }

  open fun show(project: Project, relativePoint: RelativePoint, modalityState: ModalityState = ModalityState.defaultModalityState()) {
    // The popup is shown first because adjustPopupSize reads its screen location and window.
    innerPopup.show(relativePoint)

    adjustPopupSize()

    if (reloadIfSearchFilterChanged) {
      startDataLoading(project, modalityState)
    }
    else if (!project.isDisposed) {
      Util.runProcessWithProgressAsynchronously(object: Task.Backgroundable(project, "Loading Data", true) {
        override fun run(indicator: ProgressIndicator) {
          // If loadData throws, data stays null; the finally block still posts the UI runnable,
          // which then adds nothing, and the exception leaves run.
          var data: List<T>? = null
          try {
            data = loadData("")
          }
          finally {
            Util.invokeLater(Runnable {
              val loaded = data
              // The popup may already be closed when this runs. After adding items, the speed
              // search update reapplies the current filter to them.
              if (!innerPopup.isDisposed && !loaded.isNullOrEmpty()) {
                listModel.add(loaded)
                (UIUtil.getParentOfType(ListWithFilter::class.java, list) as ListWithFilter?)?.getSpeedSearch()?.update()
                adjustPopupSize()
              }
            }, modalityState)
          }
        }
      }, InPopupProgressIndicator(innerPopup, progressCommandButton, modalityState))
    }
  }

  @Suppress("UNUSED_PARAMETER")
  protected open fun onClosed(ok: Boolean) {
  }

  abstract fun loadData(filter: String): List<T>

  protected open fun onItemChosen(selectedValue: T) {
    innerPopup.closeOk(null)
  }

  fun setSpeedSearchFilter(filter: String) {
    val listWithFilter = UIUtil.getParentOfType(ListWithFilter::class.java, list)
    if (listWithFilter == null) {
      // Without a ListWithFilter parent there is no speed search, so the filter is not set.
      LOG.error("cannot find ListWithFilter parent")
      return
    }
    // Skips updatePattern when the filter is unchanged, avoiding a needless refilter.
    if (listWithFilter.speedSearch.filter != filter) {
      listWithFilter.speedSearch.updatePattern(filter)
    }
  }

  private fun startDataLoading(project: Project, modalityState: ModalityState) {
    // loading starts after a short delay
    val alarm = Alarm(innerPopup)
    // The Alarm is parented to the popup, so its pending request goes away when the popup is
    // disposed; the first load waits 300 ms.
    alarm.addRequest(FilterPollingDataLoader(this, alarm, project, modalityState), 300)
  }

  internal fun adjustPopupSize() {
    val content = innerPopup.content
    val wnd = SwingUtilities.windowForComponent(content)
    val header = (innerPopup as AbstractPopup).headerPreferredSize
    val footer = innerPopup.footerPreferredSize
    val listPrefSize = list.preferredSize

    // Width never drops below the current popup width, and grows to the header or list preferred
    // width.
    val width = Math.max(innerPopup.size.width, Math.max(header.width, listPrefSize.width))
    list.visibleRowCount = visibleRowCount
    // The list part is capped at visibleRowCount rows. For example, a preferred height of 500, a
    // 200 viewport, a 30 header and a 20 footer give 200+30+20+4 = 254.
    val height = Math.min(listPrefSize.height, list.preferredScrollableViewportSize.height) + header.height + footer.height + 4
    val rect = Rectangle(innerPopup.locationOnScreen, Dimension(width, height))

    fitToScreen(rect)

    wnd.bounds = rect
    val size = rect.size
    // Setting both minimum and maximum to the same size fixes the window at the computed size.
    wnd.setMinimumSize(size)
    wnd.setMaximumSize(size)

    wnd.validate()
    wnd.repaint()
  }

  protected open fun fitToScreen(rect: Rectangle) {
    // Subclasses can override this to change how the popup is kept on screen.
    ScreenUtil.fitToScreen(rect)
  }
}
