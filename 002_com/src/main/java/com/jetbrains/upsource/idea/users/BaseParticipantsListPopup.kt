/*
 * Builds a popup list of review participants for one role, grouped under category headers, and
 * passes the chosen user to a subclass. loadData fetches users matching the filter and wraps each
 * one through createItem. It then lays them out with the current user first, followed by the
 * suggested, committers and others sections. Subclasses must supply onUserChosen and may override
 * getIcon and createItem. The renderer set in init uses getIcon for user rows and bolds header
 * rows.
 */
package com.jetbrains.upsource.idea.users

import com.intellij.openapi.project.Project
import com.intellij.ui.IdeBorderFactory
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.util.DefaultListCellRendererEx
import com.jetbrains.upsource.idea.util.ListPopupWithProgress
import java.awt.Component
import java.awt.Font
import javax.swing.Icon

abstract class BaseParticipantsListPopup(
  protected val project: Project,
  private val projectId: String,
  val connector: UpsourceConnector,
  val review: Review,
  val participantRole: ReviewParticipantRole,
  title: String
) : ListPopupWithProgress<ParticipantsListItem>(title,
                                                20,
                                                200,
                                                true) {

  /**
   * Category header rows are reported as no selection, so only user rows count as selected.
   */
  override val selectedValue: ParticipantsListItem?
    get() = super.selectedValue as? ParticipantsListItem.User

  protected open fun getIcon(value: ParticipantsListItem.User): Icon {
    return EmptyIcon(15, 15)
  }

  /**
   * Headers get a null name, so only user rows are named from their text.
   */
  override fun getItemsNamer(): (Any) -> String? {
    return { (it as? ParticipantsListItem.User)?.toString() }
  }

  override fun loadData(filter: String): List<ParticipantsListItem> {
    val allUsers = UsersUtilities.loadUsersForReview(project, connector, projectId, review.id, participantRole, filter)
    val data = ArrayList<ParticipantsListItem>()
    // createItem receives the list being built, so an override may append to it before the current
    // user or any header is placed; a null result drops that user.
    val membership = allUsers.me?.let { createItem(it, data) }
    val suggested = allUsers.suggestedUsers.mapNotNull { createItem(it, data) }
    val committers = allUsers.committers.mapNotNull { createItem(it, data) }
    val others = allUsers.others.mapNotNull { createItem(it, data) }


    if (membership != null) data.add(membership)
    // Example: two suggested users and no committers give a suggested header followed by both
    // users, with no committers header.
    addAll(data, suggested) { ParticipantsListItem.SuggestedUsers() }
    addAll(data, committers) { ParticipantsListItem.Committers() }
    // Without other categories the remaining users are listed without a header
    if (suggested.isEmpty() && committers.isEmpty()) {
      data.addAll(others)
    } else {
      addAll(data, others) { ParticipantsListItem.Others() }
    }

    return data
  }

  /**
   * The default wraps every user and does not touch the data list.
   */
  protected open fun createItem(fullUserInfo: FullUserInfo, data: MutableList<ParticipantsListItem>): ParticipantsListItem.User? = ParticipantsListItem.User(fullUserInfo)

  private fun addAll(target: MutableList<ParticipantsListItem>,
                     items: List<ParticipantsListItem.User>,
                     createCategory: () -> ParticipantsListItem.Category) {
    // An empty group adds nothing, not even its header.
    if (items.isEmpty()) return
    target.add(createCategory())
    target.addAll(items)
  }

  override fun onItemChosen(selectedValue: ParticipantsListItem) {
    // Headers are not meant to be chosen. The assert flags this only when assertions are enabled;
    // otherwise the return ignores the choice.
    if (selectedValue !is ParticipantsListItem.User) {
      assert(false) { "Selected value must be instance of ${ParticipantsListItem.User::class.simpleName}" }
      return
    }

    onUserChosen(selectedValue.info.fullUserInfo)
  }

  protected abstract fun onUserChosen(fullUserInfo: FullUserInfo)

  init {
    listRenderer = object : DefaultListCellRendererEx() {
      override fun doGetListCellRendererComponent(list: Component, value: Any?, index: Int, isSelected: Boolean,
                                                  cellHasFocus: Boolean): Component? {
        // The base call styles the row first. The icon or bold font is then applied on top, and
        // this same component is returned.
        super.doGetListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        when (value) {
          is ParticipantsListItem.User -> {
            setIcon(getIcon(value))
          }
          is ParticipantsListItem.Category -> {
            font = font.deriveFont(Font.BOLD)
          }
        }
        border = IdeBorderFactory.createEmptyBorder(3, 3, 3, 3)
        return this
      }
    }
  }
}
