/*
 * Reuses the platform's open-repository-version action unchanged, except that it sets the plugin's
 * own icon on the template presentation.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.vcs.changes.actions.OpenRepositoryVersionAction
import icons.UpsourceIcons

internal class UpsourceOpenRepositoryVersionAction : OpenRepositoryVersionAction() {
  init {
    templatePresentation.icon = UpsourceIcons.OPEN_REPOSITORY_VERSION
  }
}
