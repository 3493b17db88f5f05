/*
 * Binds a settings form to the global Upsource settings state: reset copies the state into the
 * form, isModified compares the two, and apply writes the form back. After saving, apply refreshes
 * the status bar indicator and the discussion bars in open projects. Notification types are kept
 * as a set of enum constant names. The indicator checkbox controls whether the notifications panel
 * is enabled.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.IdeBorderFactory
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProvider
import com.jetbrains.upsource.idea.feed.notifications.NotificationType
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class UpsourceGlobalConfigurable : SearchableConfigurable {

    /**
     * Created once per configurable and returned by createComponent, so the form keeps its edits
     * between calls.
     */
    private val form = UpsourceGlobalConfigurableForm()

    init {
        // Unchecking the indicator disables the whole notifications panel and clears its
        // selection, so a later apply saves an empty set of notification types.
        form.showIndicatorCheckbox.addActionListener {
            UIUtil.setEnabled(form.notificationsPanel, form.showIndicatorCheckbox.isSelected, true)
            if (!form.showIndicatorCheckbox.isSelected) {
                form.notificationsList.clearSelection()
            }
        }
        form.notificationsList.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        form.notificationsList.border = IdeBorderFactory.createBorder()
        // The list shows every NotificationType constant; the loop below casts each model element
        // to JCheckBox.
        form.notificationsList.setItems(NotificationType.values().toList(), null)
        for (i in 0 until form.notificationsList.model.size) {
            (form.notificationsList.model.getElementAt(i) as JCheckBox).isOpaque = true
        }
    }

    /**
     * Looked up on each access rather than cached in a field.
     */
    private val settings: UpsourceGlobalSettings
        get() = UpsourceGlobalSettings.getInstance()

    /**
     * The getter returns the names of the checked constants, so checking two types gives a
     * two-name set. The setter checks only constants whose name is in the set, and names that
     * match no constant are ignored.
     */
    private var selectedNotificationTypes: Set<String>
        get() = NotificationType.values().mapNotNull { if (form.notificationsList.isItemSelected(it)) it.name else null }.toSet()
        set(notificationTypes) {
            NotificationType.values().forEach { notification ->
                form.notificationsList.setItemSelected(notification, notification.name in notificationTypes)
            }
        }

    override fun isModified(): Boolean {
        val state = settings.state
        // A missing state counts as modified, although apply and reset both return without doing
        // anything when the state is null.
        return state == null || selectedNotificationTypes != state.notificationTypes ||
                form.showIndicatorCheckbox.isSelected != state.isShowIndicator ||
                form.hideResolvedDiscussionsInEditor.isSelected != state.isHideResolvedDiscussionsInEditor ||
                form.suggestReview.isSelected != state.isSuggestReview
    }

    override fun apply() {
        val state = settings.state ?: return
        state.notificationTypes = selectedNotificationTypes
        state.isShowIndicator = form.showIndicatorCheckbox.isSelected
        state.isHideResolvedDiscussionsInEditor = form.hideResolvedDiscussionsInEditor.isSelected
        state.isSuggestReview = form.suggestReview.isSelected

        // Refreshes every open project so the new settings take effect at once: the indicator
        // widget's visibility and the discussion bars, but only in selected editors that are text
        // editors.
        for (project: Project in ProjectManager.getInstance().openProjects) {
            StatusBarConnectionIndicatorManager.getInstance(project).updateWidgetVisibility()
            val fileEditor = FileEditorManager.getInstance(project).selectedEditors
            for (editor in fileEditor) {
                if (editor is TextEditor)
                    EditorDiscussionsBarProvider.handleDocumentChange(project, editor.editor)
            }
        }
    }

    override fun reset() {
        val state = settings.state ?: return
        selectedNotificationTypes = state.notificationTypes
        form.showIndicatorCheckbox.isSelected = state.isShowIndicator
        form.hideResolvedDiscussionsInEditor.isSelected = state.isHideResolvedDiscussionsInEditor
        form.suggestReview.isSelected = state.isSuggestReview
        // Setting isSelected in code does not fire the action listener, so the panel's enabled
        // state is set here directly.
        UIUtil.setEnabled(form.notificationsPanel, state.isShowIndicator, true)
    }

    override fun getId(): String {
        return "upsource.global.settings"
    }

    override fun createComponent(): JPanel? {
        return form.panel
    }

    override fun getDisplayName(): String {
        return UpsourceBundle.message("upsource.global.configurable.display.name")
    }

    override fun getHelpTopic(): String? {
        return null
    }

    override fun disposeUIResources() {

    }

    override fun enableSearch(option: String?): Runnable? {
        return null
    }
}
