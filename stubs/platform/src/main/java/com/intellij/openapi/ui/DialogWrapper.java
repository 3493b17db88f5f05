// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
  protected final Disposable myDisposable = Disposer.newDisposable();
  private final JDialog myDialog = new JDialog((java.awt.Window)null);
  private final JLabel myErrorLabel = new JLabel();
  private final Action myOKAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      ValidationInfo info = doValidate();
      setErrorText(info == null ? null : info.message);
      if (info == null) doOKAction();
    }
  };
  private boolean myOK;

  /**
   * The project is ignored, and the dialog has no owner window, whereas the IDE parents it to the
   * project's frame.
   */
  protected DialogWrapper(Project project) {
    myDialog.setModal(true);
    myDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) { close(false); }
    });
  }

  protected void init() {
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton(myOKAction);
    JButton cancel = new JButton("Cancel");
    // Cancel closes at once with no overridable doCancelAction hook, unlike the IDE's
    // DialogWrapper, so subclasses cannot intercept it.
    cancel.addActionListener(e -> close(false));
    buttons.add(ok);
    buttons.add(cancel);
    myErrorLabel.setForeground(Color.RED);
    JPanel south = new JPanel(new BorderLayout());
    south.add(myErrorLabel, BorderLayout.CENTER);
    south.add(buttons, BorderLayout.SOUTH);
    JComponent center = createCenterPanel();
    if (center != null) myDialog.getContentPane().add(center, BorderLayout.CENTER);
    myDialog.getContentPane().add(south, BorderLayout.SOUTH);
    myDialog.getRootPane().setDefaultButton(ok);
  }

  protected abstract JComponent createCenterPanel();

  public JComponent getPreferredFocusedComponent() { return null; }

  protected ValidationInfo doValidate() { return null; }

  protected void doOKAction() { close(true); }

  private void close(boolean ok) {
    myOK = ok;
    myDialog.setVisible(false);
    dispose();
  }

  protected void dispose() {
    myDialog.dispose();
    Disposer.dispose(myDisposable);
  }

  public String getTitle() { return myDialog.getTitle(); }

  public void setTitle(String title) { myDialog.setTitle(title); }

  protected void setErrorText(String text) { myErrorLabel.setText(text); }

  public Action getOKAction() { return myOKAction; }

  protected void setOKActionEnabled(boolean enabled) { myOKAction.setEnabled(enabled); }

  protected void setOKButtonText(String text) { myOKAction.putValue(Action.NAME, text); }

  public void show() {
    myDialog.pack();
    myDialog.setLocationRelativeTo(null);
    JComponent focused = getPreferredFocusedComponent();
    if (focused != null) myDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) { focused.requestFocusInWindow(); }
    });
    myDialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return myOK;
  }
}
