/*
 * Progress icon of the review details panel. Its visibility is recomputed from the panel's flags
 * on every query, so shouldShow turns false once all three flags are clear.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.util.SmartProgressIcon

class ReviewDetailsProgressIcon(private val reviewDetailsPanel: ReviewDetailsPanel) : SmartProgressIcon("Upsource Review Details Progress") {

  /**
   * Shows the icon while any of the participants, changes or feed updates is still in progress.
   */
  override val shouldShow: Boolean
    get() = reviewDetailsPanel.participantsUpdatingProgress || reviewDetailsPanel.changesPanelProgress || reviewDetailsPanel.feedPanelProgress
}
