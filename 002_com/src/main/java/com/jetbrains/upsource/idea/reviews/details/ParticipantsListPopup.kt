/*
 * Lets the user tick and untick review participants of one role, shows ticked users with a
 * checkbox icon, and queues each change as a pending add or remove. The pending changes are sent
 * by applyChanges. A SingleAlarm triggers it 4 seconds after the latest toggle, and onClosed calls
 * it directly after cancelling the alarm. applyChanges takes a snapshot of the pending sets,
 * clears them, and sends every add and then every remove in one background task. The alarm only
 * exists after show runs, so toggles made before that wait until the popup closes.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.ScreenUtil
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.SingleAlarm
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.ui.UpsourcePopupChooserBuilder
import com.jetbrains.upsource.idea.users.BaseParticipantsListPopup
import com.jetbrains.upsource.idea.users.ParticipantsListItem
import com.jetbrains.upsource.idea.util.CENTERED_CHECKBOX_ICON
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

import java.awt.Rectangle
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

import javax.swing.Icon
import javax.swing.KeyStroke

class ParticipantsListPopup(
  project: Project, projectId: String,
  connector: UpsourceConnector,
  review: Review,
  participantRole: ReviewParticipantRole,
  title: String,
  _selectedUserIds: Iterable<String>) : BaseParticipantsListPopup(project, projectId, connector, review, participantRole, title) {

  /**
   * Starts as the initial selection and changes on every toggle; getIcon reads it to decide which
   * rows show the checkbox.
   */
  private val selectedUserIds: HashSet<String> = ContainerUtil.newHashSet(_selectedUserIds)
  /**
   * usersToAdd and usersToRemove never hold the same id, because undoing a toggle deletes the
   * pending entry instead of adding the opposite one.
   */
  private val usersToAdd = HashSet<String>()
  private val usersToRemove = HashSet<String>()
  /**
   * Stays null until show creates it.
   */
  private var alarm: SingleAlarm? = null

  override fun getIcon(value: ParticipantsListItem.User): Icon {
    return if (selectedUserIds.contains(value.info.fullUserInfo.userId)) CENTERED_CHECKBOX_ICON else super.getIcon(value)
  }

  override fun setupPopupBuilder(popupBuilder: UpsourcePopupChooserBuilder) {
    // Cmd+Enter on macOS and Ctrl+Enter elsewhere choose the highlighted row and close with OK,
    // and closing then sends the pending changes through onClosed.
    val keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, if (SystemInfo.isMac) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK)
    popupBuilder.delegate.registerKeyboardAction(keyStroke) { _ ->
      val value = selectedValue
      if (value != null) {
        onItemChosen(value)
        innerPopup.closeOk(null)
      }
    }
    popupBuilder.delegate.setAdText("Press " + KeymapUtil.getKeystrokeText(keyStroke) + " to select and close")
  }

  override fun show(project: Project, relativePoint: RelativePoint, modalityState: ModalityState) {
    // pending participant changes are sent after a pause in user selection
    alarm = SingleAlarm({ applyChanges(project) }, 4000)
    // Tying the alarm to innerPopup disposes it together with the popup.
    Disposer.register(innerPopup, alarm!!)
    super.show(project, relativePoint, modalityState)
  }

  override fun onClosed(ok: Boolean) {
    // This cancels a queued timer run, and the changes still pending are then sent right away,
    // whether or not the popup closed with OK.
    if (alarm != null) alarm!!.cancel()
    applyChanges(project)
  }

  private fun applyChanges(project: Project) {
    if (usersToAdd.isEmpty() && usersToRemove.isEmpty()) return

    // The background task works on these snapshots, so toggles made while it runs collect in the
    // emptied sets for the next flush.
    val usersToAddCopy = ArrayList(usersToAdd)
    val usersToRemoveCopy = ArrayList(usersToRemove)
    usersToAdd.clear()
    usersToRemove.clear()

    val progressText = UpsourceBundle.message("update.review.progress", review.id)
    Util.runUnderProgress(project, ProgressMode.BACKGROUND, progressText, object : SimpleTask() {
      override fun run() {
        for (userId in usersToAddCopy) {
          review.operationsHandler.addParticipant(project, connector, participantRole, userId)
        }
        for (userId in usersToRemoveCopy) {
          review.operationsHandler.removeParticipant(project, connector, participantRole, userId)
        }
      }
    })
  }

  override fun createItem(fullUserInfo: FullUserInfo, data: MutableList<ParticipantsListItem>): ParticipantsListItem.User? {
    // already selected users go straight into the list instead of being returned
    return super.createItem(fullUserInfo, data)?.let {
      if (selectedUserIds.contains(fullUserInfo.userId)) {
        data.add(it)
        null
      }
      else it
    }
  }

  override fun onUserChosen(fullUserInfo: FullUserInfo) {
    // Clears the speed search filter after each pick.
    setSpeedSearchFilter("")
    val userId = fullUserInfo.userId
    if (selectedUserIds.contains(userId)) {
      selectedUserIds.remove(userId)
      // Example: a user who was already selected and is unticked goes into usersToRemove, and
      // ticking them again just removes that entry. A user who is newly ticked and then unticked
      // leaves both sets empty, so nothing is sent.
      if (!usersToAdd.remove(userId)) usersToRemove.add(userId)
    }
    else {
      selectedUserIds.add(userId)
      if (!usersToRemove.remove(userId)) usersToAdd.add(userId)
    }
    if (!innerPopup.isDisposed) {
      innerPopup.content.repaint()
    }

    // This restarts the 4-second countdown, so a burst of toggles is sent as one batch.
    if (alarm != null) alarm!!.cancelAndRequest()
  }

  override fun fitToScreen(rectangle: Rectangle) {
    val screen = ScreenUtil.getScreenRectangle(rectangle.x, rectangle.y)
    // Example: y=900, height=300 on a screen with y=0 and height=1080 gives an overdraft of 120,
    // and the height becomes 180. Only the height is trimmed.
    val overdraft = rectangle.y + rectangle.height - screen.y - screen.height
    if (overdraft > 0)
      rectangle.height -= overdraft
  }
}
