// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.pom.Navigatable;

public class EditSourceAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    Navigatable[] navigatables = getNavigatables(e.getDataContext());
    if (navigatables == null) return;
    for (Navigatable navigatable : navigatables) {
      if (navigatable.canNavigate()) navigatable.navigate(true);
    }
  }

  /**
   * Null here unless overridden; the IDE's action reads the navigatables from the data context.
   */
  protected Navigatable[] getNavigatables(DataContext dataContext) { return null; }
}
