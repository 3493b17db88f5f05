/*
 * Stateless singleton passed where a (Content?) -> Unit is expected. It reloads the feed panel
 * held by the given tool-window content.
 */
package com.jetbrains.upsource.idea

import com.intellij.ui.content.Content
import com.jetbrains.upsource.idea.feed.UpsourceFeedToolWindowPanel

internal object ReloadFeedContentCallback : (Content?) -> Unit {

  override fun invoke(content: Content?) {
    // A null content is ignored. Any other component type throws a ClassCastException here.
    content?.let { val component = it.component as UpsourceFeedToolWindowPanel
                   // Reloads the feed with flags true and false.
                   component.reloadFeed(true, false) }
  }
}
