// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.InplaceButton;
import com.intellij.ui.ScreenUtil;
import com.intellij.ui.awt.RelativePoint;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class AbstractPopup implements JBPopup {
  private final JPanel myContent = new Content();
  private final JPanel myHeader = new JPanel(new BorderLayout());
  private final JLabel myCaption = new JLabel();
  private final JLabel myFooter = new JLabel();
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private final JComponent myFocus;
  private final Dimension myMinSize;
  private final BooleanSupplier myCancelCallback;
  private final boolean myFocusable, myCancelOnDeactivation;
  private JDialog myWindow;
  /** What had the focus when a focusable popup was shown: it gets it back when the popup closes while focused. */
  private Component myFormerFocus;
  private boolean myDisposed, myOk, myWithinScreen;
  private Project myProject;

  public AbstractPopup(JComponent component, JComponent focus, String title, String adText, ActiveComponent commandButton,
                       IconButton cancelButton, Dimension minSize, BooleanSupplier cancelCallback, Predicate<KeyEvent> keyHandler,
                       boolean focusable, boolean cancelKey, boolean cancelOnDeactivation) {
    myFocus = focus;
    myMinSize = minSize;
    myCancelCallback = cancelCallback;
    myFocusable = focusable;
    myCancelOnDeactivation = cancelOnDeactivation;
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    if (commandButton != null) buttons.add(commandButton.getComponent());
    if (cancelButton != null) buttons.add(new InplaceButton(cancelButton, e -> cancel()));
    myHeader.add(myCaption, BorderLayout.CENTER);
    myHeader.add(buttons, BorderLayout.EAST);
    myHeader.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
    myHeader.setVisible(title != null || buttons.getComponentCount() > 0);
    myCaption.setText(title);
    myFooter.setText(adText);
    myFooter.setVisible(adText != null);
    myContent.add(myHeader, BorderLayout.NORTH);
    myContent.add(component, BorderLayout.CENTER);
    myContent.add(myFooter, BorderLayout.SOUTH);
    if (cancelKey) myContent.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                                    JComponent.WHEN_IN_FOCUSED_WINDOW);
    if (keyHandler != null) myContent.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) { if (keyHandler.test(e)) e.consume(); }
    });
  }

  /** The project of the actions in the popup (their data context). */
  public AbstractPopup setProject(Project project) {
    myProject = project;
    return this;
  }

  private class Content extends JPanel implements DataProvider {
    Content() { super(new BorderLayout()); }

    @Override
    public Object getData(String dataId) { return CommonDataKeys.PROJECT.is(dataId) ? myProject : null; }
  }

  public AbstractPopup setLocateWithinScreenBounds(boolean within) {
    myWithinScreen = within;
    return this;
  }

  public Dimension getHeaderPreferredSize() { return myHeader.isVisible() ? myHeader.getPreferredSize() : new Dimension(); }

  public void setCaption(String title) {
    myCaption.setText(title);
    myHeader.setVisible(true);
  }

  @Override
  public JComponent getContent() { return myContent; }

  @Override
  public Dimension getFooterPreferredSize() { return myFooter.isVisible() ? myFooter.getPreferredSize() : new Dimension(); }

  @Override
  public void addListener(JBPopupListener listener) { myListeners.add(listener); }

  @Override
  public void removeListener(JBPopupListener listener) { myListeners.remove(listener); }

  @Override
  public boolean isDisposed() { return myDisposed; }

  @Override
  public boolean isVisible() { return myWindow != null && myWindow.isVisible(); }

  @Override
  public void cancel() { if (myCancelCallback == null || myCancelCallback.getAsBoolean()) close(false); }

  @Override
  public void closeOk(InputEvent e) { close(true); }

  private void close(boolean ok) {
    myOk = ok;
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    boolean focused = myWindow != null && myWindow.isFocused();
    if (myWindow != null) myWindow.dispose();
    if (focused && myFormerFocus != null) myFormerFocus.requestFocus();
    LightweightWindowEvent event = new LightweightWindowEvent(this, myOk);
    for (JBPopupListener listener : myListeners) listener.onClosed(event);
  }

  @Override
  public Point getLocationOnScreen() { return isVisible() ? myWindow.getLocationOnScreen() : myContent.getLocation(); }

  @Override
  public Dimension getSize() { return myWindow != null ? myWindow.getSize() : myContent.getPreferredSize(); }

  @Override
  public void setSize(Dimension size) {
    if (myWindow == null) return;
    myWindow.setSize(size);
    myWindow.validate();
  }

  @Override
  public void setLocation(Point screenPoint) { if (myWindow != null) myWindow.setLocation(screenPoint); }

  @Override
  public void show(RelativePoint point) {
    Point p = point.getScreenPoint();
    show(point.getComponent(), p.x, p.y, true);
  }

  @Override
  public void showUnderneathOf(Component component) { show(new RelativePoint(component, new Point(0, component.getHeight()))); }

  /**
   * Centres on the editor's content component here, while the real popup places itself near the
   * caret.
   */
  @Override
  public void showInBestPositionFor(Editor editor) { show(RelativePoint.getCenterOf(editor.getContentComponent())); }

  public void show(Component owner, int x, int y, boolean considerForcedXY) {
    if (myDisposed) return;
    Window ownerWindow = owner instanceof Window ? (Window)owner : owner == null ? null : SwingUtilities.getWindowAncestor(owner);
    myWindow = new JDialog(ownerWindow);
    myWindow.setUndecorated(true);
    myWindow.setFocusableWindowState(myFocusable);
    myWindow.setContentPane(myContent);
    myWindow.pack();
    if (myMinSize != null) {
      Dimension size = myWindow.getSize();
      myWindow.setSize(Math.max(size.width, myMinSize.width), Math.max(size.height, myMinSize.height));
    }
    myWindow.setLocation(x, y);
    if (myWithinScreen) {
      Rectangle bounds = myWindow.getBounds();
      ScreenUtil.fitToScreen(bounds);
      myWindow.setBounds(bounds);
    }
    if (myCancelOnDeactivation && myFocusable) myWindow.addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowLostFocus(WindowEvent e) {
        if (!myDisposed && e.getOppositeWindow() != null && e.getOppositeWindow().getOwner() != myWindow) cancel();
      }
    });
    if (myFocusable) myFormerFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    // Listeners never get beforeShown here, while the real popup sends it before showing, so
    // onClosed is the only call they receive.
    myWindow.setVisible(true);
    if (myFocus != null && myFocusable) myFocus.requestFocusInWindow();
  }
}
