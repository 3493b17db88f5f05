/*
 * Holds a popup together with a review id string that may be null, and has no behaviour of its
 * own.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.ui.popup.JBPopup

class FeedPopupInfo(val popup: JBPopup, val reviewId: String?)
