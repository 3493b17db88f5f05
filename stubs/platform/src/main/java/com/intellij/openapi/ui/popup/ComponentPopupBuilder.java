// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.project.Project;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.popup.AbstractPopup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.JComponent;

public class ComponentPopupBuilder {
  private final JComponent myComponent, myFocus;
  private String myTitle, myAdText;
  private ActiveComponent myCommandButton;
  private IconButton myCancelButton;
  private Dimension myMinSize;
  private BooleanSupplier myCancelCallback;
  private Predicate<KeyEvent> myKeyHandler;
  private boolean myFocusable = true, myCancelKey = true, myCancelOnDeactivation = true, myWithinScreen;
  private Project myProject;

  public ComponentPopupBuilder(JComponent component, JComponent focus) {
    myComponent = component;
    myFocus = focus;
  }

  public ComponentPopupBuilder setTitle(String title) { myTitle = title; return this; }

  public ComponentPopupBuilder setAdText(String text) { myAdText = text; return this; }

  public ComponentPopupBuilder setCommandButton(ActiveComponent button) { myCommandButton = button; return this; }

  public ComponentPopupBuilder setCancelButton(IconButton button) { myCancelButton = button; return this; }

  public ComponentPopupBuilder setMinSize(Dimension minSize) { myMinSize = minSize; return this; }

  public ComponentPopupBuilder setCancelCallback(BooleanSupplier callback) { myCancelCallback = callback; return this; }

  public ComponentPopupBuilder setKeyEventHandler(Predicate<KeyEvent> handler) { myKeyHandler = handler; return this; }

  public ComponentPopupBuilder setFocusable(boolean focusable) { myFocusable = focusable; return this; }

  /**
   * This and the other setters that only return this ignore their argument, while the platform
   * builder applies each one to the popup.
   */
  public ComponentPopupBuilder setRequestFocus(boolean requestFocus) { return this; }

  public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) { myCancelKey = enabled; return this; }

  /**
   * Click-outside and window-deactivation cancelling share one flag here, so turning off either
   * turns off both; the platform builder keeps them apart.
   */
  public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) { myCancelOnDeactivation &= cancel; return this; }

  public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) { myCancelOnDeactivation &= cancel; return this; }

  public ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel) { return this; }

  public ComponentPopupBuilder setNormalWindowLevel(boolean normal) { return this; }

  public ComponentPopupBuilder setMovable(boolean movable) { return this; }

  public ComponentPopupBuilder setResizable(boolean resizable) { return this; }

  public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) { myWithinScreen = within; return this; }

  public ComponentPopupBuilder setBorderColor(Color color) { return this; }

  public ComponentPopupBuilder setShowShadow(boolean show) { return this; }

  public ComponentPopupBuilder setShowBorder(boolean show) { return this; }

  public ComponentPopupBuilder setProject(Project project) { myProject = project; return this; }

  public ComponentPopupBuilder setMayBeParent(boolean mayBeParent) { return this; }

  public JBPopup createPopup() {
    return new AbstractPopup(myComponent, myFocus, myTitle, myAdText, myCommandButton, myCancelButton, myMinSize, myCancelCallback,
                             myKeyHandler, myFocusable, myCancelKey, myCancelOnDeactivation).setProject(myProject)
      .setLocateWithinScreenBounds(myWithinScreen);
  }
}
