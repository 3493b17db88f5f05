/*
 * Abstract base for dumb-aware actions that share the open-in-browser title and icon; subclasses
 * supply only the description.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.project.DumbAwareAction
import icons.UpsourceIcons

abstract class PureOpenInBrowserAction protected constructor(description: String) : DumbAwareAction(UpsourceBundle.message("open.in.browser.action.title"), description, UpsourceIcons.OPEN_IN_BROWSER)
