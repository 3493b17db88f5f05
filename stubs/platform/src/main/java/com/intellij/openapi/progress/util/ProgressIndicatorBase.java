// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.EmptyProgressIndicator;

/**
 * Inherits the empty setters, so text and fraction are not kept, unlike the IDE's class.
 */
public class ProgressIndicatorBase extends EmptyProgressIndicator {
}
