/*
 * Toggle in the review details toolbar that shows or hides the review feed and stores the choice
 * in application-level properties. Its selected state is read from the panel, and turning it on
 * also moves focus to the feed. The label shows a discussion count that other code sets, drawn as
 * a text button in link color rather than as an icon.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.project.DumbAware
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.HtmlTextPane
import javax.swing.JComponent

class ShowHideReviewFeedAction(
    private val reviewDetailsPanel: ReviewDetailsPanel
) : ToggleAction(
    UpsourceBundle.message("show.hide.review.comments.action.title"),
    UpsourceBundle.message("show.hide.review.comments.action.description"),
    EmptyIcon.create(1, 1)), DumbAware, CustomComponentAction {

    /**
     * Set from outside and read on the next update; 0 brings back the default title.
     */
    var discussionCount: Int = 0

    override fun isSelected(e: AnActionEvent): Boolean = reviewDetailsPanel.isReviewFeedVisible


    override fun setSelected(e: AnActionEvent, state: Boolean) {
        // Stored with a default of true before the panel is changed.
        PropertiesComponent.getInstance().setValue("UPSOURCE_REVIEW_FEED_VISIBLE", state, true)
        reviewDetailsPanel.isReviewFeedVisible = state
        if (state) {
            reviewDetailsPanel.requestFocusToFeed()
        }
    }

    override fun update(e: AnActionEvent) {
        // For example, 0 gives the default title, 1 gives "1 discussion" and 3 gives "3
        // discussions". The super call then applies the toggle state.
        e.presentation.text = if (discussionCount == 0)
            UpsourceBundle.message("show.hide.review.comments.action.title")
        else
            discussionCount.toString() + " discussion" + if (discussionCount == 1) "" else "s"
        super.update(e)
    }

    override fun displayTextInToolbar(): Boolean = true

    override fun createCustomComponent(presentation: Presentation): JComponent {
        val linkButton = ActionButtonWithText(this, presentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
        linkButton.foreground = HtmlTextPane.LINK_COLOR
        return linkButton
    }
}
