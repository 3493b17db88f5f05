/*
 * Each run finds the ListWithFilter around the popup's list and compares its speed-search filter
 * with the last one loaded. An unchanged filter just reschedules. A new filter is recorded and
 * loaded in a cancellable background task, whose result replaces the list model on the UI thread
 * before polling is rescheduled. No poll is scheduled while a load runs, so loads never overlap.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.ui.speedSearch.ListWithFilter
import com.intellij.util.Alarm
import com.intellij.util.ui.UIUtil
import java.awt.Component

/**
 * Polls the popup's speed-search filter and reloads list data in the background whenever the
 * filter text changes; it reschedules itself on the alarm every 300 ms.
 */
internal class FilterPollingDataLoader<T>(
  private val popup: ListPopupWithProgress<T>,
  private val alarm: Alarm,
  private val project: Project,
  private val modalityState: ModalityState
) : Runnable {
  /**
   * Starts null, so the first run loads unless the speed search also reports null.
   */
  private var filter: String? = null
  private var isPopupSizeAdjusted = false

  override fun run() {
    run newFilterCheck@{
      val listWithFilter = UIUtil.getParentOfType(
        ListWithFilter::class.java, popup.list as Component) as ListWithFilter?
      if (listWithFilter == null) {
        ListPopupWithProgress.LOG.error("cannot find ListWithFilter parent")
        // Returns without rescheduling, so polling stops for good.
        return@newFilterCheck
      }
      val newFilter = listWithFilter.speedSearch.filter
      // filter unchanged: check again later
      if (newFilter == filter) {
        // Cancelling first leaves exactly one pending request.
        alarm.cancelAllRequests()
        alarm.addRequest(this, 300)
        return@newFilterCheck
      }
      filter = newFilter

      // Captured so the callback inside the background task can reschedule this poller rather than
      // the task object.
      val alarmRequest = this@FilterPollingDataLoader

      if (project.isDisposed) {
        // This also ends polling, since nothing is rescheduled.
        return@newFilterCheck
      }

      Util.runProcessWithProgressAsynchronously(object : Task.Backgroundable(project, "Loading Data", true) {
        override fun run(indicator: ProgressIndicator) {
          var dataList: List<T>? = null
          try {
            dataList = popup.loadData(newFilter)
          } finally {
            // Runs in finally, so the list is refreshed and polling resumes even if loadData
            // throws; dataList then stays null and the list ends up empty.
            Util.invokeLater(Runnable {
              // The popup may close while loading runs; touching its model or rescheduling after
              // that would keep polling a dead popup.
              if (popup.innerPopup.isDisposed) {
                return@Runnable
              }
              alarm.cancelAllRequests()
              alarm.addRequest(alarmRequest, 300)

              // The selection is read before the model is cleared, so it survives the reload when
              // the same value is still present.
              val selectedValue = popup.list.selectedValue
              popup.listModel.removeAll()
              // A null or empty result leaves the list empty and does not fit the popup size.
              if (dataList != null && !dataList.isEmpty()) {
                popup.listModel.add(dataList)
                // Refreshes the speed search over the new items.
                listWithFilter.speedSearch.update()
                if (selectedValue != null) popup.list.setSelectedValue(selectedValue, true)
                // The popup size is fitted only to the first non-empty result, so later filter
                // changes do not resize it.
                if (!isPopupSizeAdjusted) {
                  isPopupSizeAdjusted = true
                  popup.adjustPopupSize()
                }
              }
            }, modalityState)
          }
        }
      }, InPopupProgressIndicator(popup.innerPopup, popup.progressCommandButton, modalityState))
    }
  }
}
