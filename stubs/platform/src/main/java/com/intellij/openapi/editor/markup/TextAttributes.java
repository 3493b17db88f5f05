// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Effect and font type can't change here, and equality is identity; the platform's class has
 * setters for both and compares by value.
 */
public class TextAttributes implements Cloneable {
  private Color myForeground;
  private Color myBackground;
  private Color myEffectColor;
  private final EffectType myEffectType;
  private final int myFontType;

  public TextAttributes(Color foreground, Color background, Color effectColor, EffectType effectType, int fontType) {
    myForeground = foreground;
    myBackground = background;
    myEffectColor = effectColor;
    myEffectType = effectType;
    myFontType = fontType;
  }

  public Color getForegroundColor() { return myForeground; }

  public Color getBackgroundColor() { return myBackground; }

  public void setBackgroundColor(Color color) { myBackground = color; }

  public Color getEffectColor() { return myEffectColor; }

  public EffectType getEffectType() { return myEffectType; }

  public int getFontType() { return myFontType; }

  public void setForegroundColor(Color color) { myForeground = color; }

  public void setEffectColor(Color color) { myEffectColor = color; }

  @Override
  public TextAttributes clone() {
    return new TextAttributes(myForeground, myBackground, myEffectColor, myEffectType, myFontType);
  }
}
