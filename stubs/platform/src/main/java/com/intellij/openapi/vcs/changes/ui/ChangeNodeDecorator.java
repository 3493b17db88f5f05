// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.ui.SimpleColoredComponent;
import java.util.List;

public interface ChangeNodeDecorator {
  /**
   * Empty here, while the platform's Stress has constants such as BOLD and PLAIN.
   */
  enum Stress { }

  void decorate(Change change, SimpleColoredComponent component, boolean isShowFlatten);

  List<Pair<String, Stress>> stressPartsOfFileName(Change change, String parentPath);

  void preDecorate(Change change, ChangesBrowserNodeRenderer renderer, boolean showFlatten);
}
