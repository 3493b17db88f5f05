// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import java.util.ArrayList;
import java.util.List;

/** The commit dialog is built in a later issue. */
public abstract class CommitChangeListDialog implements CheckinProjectPanel {
  private final List<RefreshableOnComponent> myAdditionalComponents = new ArrayList<>();

  public List<RefreshableOnComponent> getAdditionalComponents() { return myAdditionalComponents; }
}
