// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Presentation implements Cloneable {
  private PropertyChangeSupport myChanges = new PropertyChangeSupport(this);
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private Icon mySelectedIcon;
  private Icon myHoveredIcon;
  private Icon myDisabledIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public Presentation() { }

  public Presentation(String text) { myText = text; }

  public void addPropertyChangeListener(PropertyChangeListener listener) { myChanges.addPropertyChangeListener(listener); }

  private void fire(String name, Object oldValue, Object newValue) { myChanges.firePropertyChange(name, oldValue, newValue); }

  public String getText() { return myText; }

  public void setText(String text) { fire("text", myText, myText = text); }

  /**
   * The flag is ignored and the text is stored exactly as given, whereas the platform's
   * Presentation, when the flag is true, takes mnemonic markers out of the text.
   */
  public void setText(String text, boolean mayContainMnemonic) { setText(text); }

  public String getDescription() { return myDescription; }

  public void setDescription(String description) { fire("description", myDescription, myDescription = description); }

  public Icon getIcon() { return myIcon; }

  public void setIcon(Icon icon) { fire("icon", myIcon, myIcon = icon); }

  public Icon getSelectedIcon() { return mySelectedIcon; }

  public void setSelectedIcon(Icon icon) { fire("selectedIcon", mySelectedIcon, mySelectedIcon = icon); }

  public Icon getHoveredIcon() { return myHoveredIcon; }

  public void setHoveredIcon(Icon icon) { fire("hoveredIcon", myHoveredIcon, myHoveredIcon = icon); }

  public Icon getDisabledIcon() { return myDisabledIcon; }

  public void setDisabledIcon(Icon icon) { fire("disabledIcon", myDisabledIcon, myDisabledIcon = icon); }

  public boolean isEnabled() { return myEnabled; }

  public void setEnabled(boolean enabled) { fire("enabled", myEnabled, myEnabled = enabled); }

  public boolean isVisible() { return myVisible; }

  public void setVisible(boolean visible) { fire("visible", myVisible, myVisible = visible); }

  public boolean isEnabledAndVisible() { return myEnabled && myVisible; }

  public void setEnabledAndVisible(boolean enabled) {
    setEnabled(enabled);
    setVisible(enabled);
  }

  @Override
  public Presentation clone() {
    try {
      Presentation copy = (Presentation)super.clone();
      copy.myChanges = new PropertyChangeSupport(copy);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
