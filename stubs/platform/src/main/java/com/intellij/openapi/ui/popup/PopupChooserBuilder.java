// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.ActiveComponent;
import com.intellij.ui.speedSearch.ListWithFilter;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class PopupChooserBuilder {
  private final JList<?> myList;
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private String myTitle, myAdText;
  private ActiveComponent myCommandButton;
  private Dimension myMinSize;
  private Function<Object, String> myNamer;
  private Runnable myCallback;
  private boolean myCloseOnEnter = true;

  public PopupChooserBuilder(JList<?> list) { myList = list; }

  /**
   * The movable, resizable and request-focus setters ignore their argument here, unlike the
   * platform builder.
   */
  public PopupChooserBuilder setMovable(boolean movable) { return this; }

  public PopupChooserBuilder setResizable(boolean resizable) { return this; }

  public PopupChooserBuilder setRequestFocus(boolean requestFocus) { return this; }

  public PopupChooserBuilder setCloseOnEnter(boolean closeOnEnter) { myCloseOnEnter = closeOnEnter; return this; }

  public PopupChooserBuilder setTitle(String title) { myTitle = title; return this; }

  public PopupChooserBuilder setCommandButton(ActiveComponent button) { myCommandButton = button; return this; }

  public PopupChooserBuilder setMinSize(Dimension minSize) { myMinSize = minSize; return this; }

  public PopupChooserBuilder setFilteringEnabled(Function<Object, String> namer) { myNamer = namer; return this; }

  public PopupChooserBuilder setItemChoosenCallback(Runnable callback) { myCallback = callback; return this; }

  public PopupChooserBuilder addListener(JBPopupListener listener) { myListeners.add(listener); return this; }

  public PopupChooserBuilder setAdText(String text) { myAdText = text; return this; }

  public PopupChooserBuilder registerKeyboardAction(KeyStroke keyStroke, ActionListener listener) { myList.registerKeyboardAction(listener, keyStroke, JComponent.WHEN_FOCUSED); return this; }

  public JBPopup createPopup() {
    JComponent content = myNamer != null ? new ListWithFilter(myList, myNamer) : new JScrollPane(myList);
    JBPopup popup = new ComponentPopupBuilder(content, myList).setTitle(myTitle).setAdText(myAdText).setCommandButton(myCommandButton)
      .setMinSize(myMinSize).createPopup();
    myListeners.forEach(popup::addListener);
    // A mouse release on a selected row runs the callback but leaves the popup open, whereas the
    // platform builder closes it on a click.
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) { if (myCallback != null && myList.getSelectedIndex() >= 0) myCallback.run(); }
    });
    myList.registerKeyboardAction(e -> {
      if (myCallback != null) myCallback.run();
      if (myCloseOnEnter) popup.closeOk(null);
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    return popup;
  }
}
