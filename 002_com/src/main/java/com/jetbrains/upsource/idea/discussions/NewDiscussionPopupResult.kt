/*
 * Holds entered text, an optional review id and whether the result was OK.
 */
package com.jetbrains.upsource.idea.discussions

class NewDiscussionPopupResult(val text: String,
                               val reviewId: String?,
                               val isOkResult: Boolean)
