// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.IdeaLoggingEvent;

public class ITNReporter {
  public boolean showErrorInRelease(IdeaLoggingEvent event) { return false; }
}
