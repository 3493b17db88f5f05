// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;

public abstract class CheckinHandlerFactory {
  public abstract CheckinHandler createHandler(CheckinProjectPanel panel, CommitContext commitContext);
}
