/*
 * Draws each row of the label list in the manage-labels popup. The text comes from the popup's
 * presentation string for the item. The icon is a colored square that shows a check when the
 * popup's labelIds contain the label's id. Selection and focus colors come from the base renderer
 * before the icon and border are set.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.util.ui.JBUI
import com.jetbrains.upsource.idea.util.DefaultListCellRendererEx
import java.awt.Component

/**
 * Cell renderer of the label selector list from the "Manage Labels" action.
 */
internal class LabelListCellRenderer(private val popup: ManageLabelsAction.MyPopup) : DefaultListCellRendererEx() {

    override fun doGetListCellRendererComponent(list: Component, value: Any?,
                                                index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component? {

        // Items are cast to the popup item type; a null value renders with no text and no icon.
        @Suppress("NAME_SHADOWING")
        val value = value as ManageLabelsAction.MyPopupItem?

        super.doGetListCellRendererComponent(list, value?.let { popup.getPresentationString(it) },
                index, isSelected, cellHasFocus)

        // The icon falls back to the renderer's background when the label has no style color, and
        // is checked when the label is already on the discussion.
        val icon = value?.label?.let {
            ManageLabelsAction.CheckboxColorIcon(it.style.background ?: background,
                    popup.labelIds.contains(it.id))
        }

        setIcon(icon)
        // Uneven padding of 3 top and 4 bottom, 5 on each side.
        border = JBUI.Borders.empty(3, 5, 4, 5)
        // The renderer returns itself, so one component is restyled for every row, and each call
        // must reset the icon and border.
        return this
    }
}
