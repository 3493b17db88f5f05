/*
 * Base class for combo box actions whose choices are the given enum values. The popup holds one
 * action per value, and picking one sets selectedItem. The setter then calls the subclass through
 * itemChosen. update shows the current item's toString as the button text.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.JComponent

abstract class EnumBasedComboBoxAction<T : Enum<T>> protected constructor(private val values: Array<T>, selectedItem: T) : ComboBoxAction() {

  var selectedItem: T = selectedItem
    set(item) {
      // itemChosen still runs when the same item is picked again, with false.
      val isChange = item != field
      field = item
      itemChosen(isChange)
    }

  protected abstract fun itemChosen(selectionChanged: Boolean)

  override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
    val group = DefaultActionGroup()
    values.forEach { group.add(MyItemAction(it)) }
    return group
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.text = selectedItem.toString()
  }

  private inner class MyItemAction(private val item: T) : DumbAwareAction(item.toString()) {

    override fun actionPerformed(e: AnActionEvent) {
      selectedItem = item
    }
  }
}
