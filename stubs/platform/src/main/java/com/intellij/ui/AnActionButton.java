// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Point;
import javax.swing.JComponent;

public class AnActionButton {
  private final JComponent myComponent;

  public AnActionButton(JComponent component) { myComponent = component; }

  public DataContext getDataContext() { return DataManager.getInstance().getDataContext(myComponent); }

  public RelativePoint getPreferredPopupPoint() { return new RelativePoint(myComponent, new Point(0, myComponent.getHeight())); }
}
