// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import java.awt.BorderLayout;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ToolbarDecorator {
  private final JComponent myComponent;
  private ActionToolbarPosition myPosition;
  private AnActionButtonRunnable myAdd, myRemove;

  private ToolbarDecorator(JComponent component) { myComponent = component; }

  public static ToolbarDecorator createDecorator(JComponent component) { return new ToolbarDecorator(component); }

  public ToolbarDecorator setToolbarPosition(ActionToolbarPosition position) { myPosition = position; return this; }

  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) { myAdd = action; return this; }

  public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) { myRemove = action; return this; }

  public JPanel createPanel() {
    // Only RIGHT is honoured here, so BOTTOM, LEFT or a null position all put the buttons on top,
    // while the real decorator places its toolbar on the side asked for.
    boolean right = myPosition == ActionToolbarPosition.RIGHT;
    JPanel toolbar = new JPanel();
    toolbar.setLayout(new BoxLayout(toolbar, right ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
    addButton(toolbar, "+", myAdd);
    addButton(toolbar, "-", myRemove);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    panel.add(toolbar, right ? BorderLayout.EAST : BorderLayout.NORTH);
    return panel;
  }

  private static void addButton(JPanel toolbar, String text, AnActionButtonRunnable action) {
    if (action == null) return;
    JButton button = new JButton(text);
    button.addActionListener(e -> action.run(new AnActionButton(button)));
    toolbar.add(button);
  }
}
