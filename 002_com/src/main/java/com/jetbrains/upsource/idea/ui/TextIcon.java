/*
 * Draws a fixed string as a Swing icon of a given width and height, in the current label
 * foreground color. paintIcon switches the Graphics to the icon's font and color, draws the text,
 * then restores the previous font and color so later painting is unaffected. equals and hashCode
 * both use all four fields, so equal icons match in hash-based collections. calculateFont gives a
 * bold font sized to three fifths of an icon height.
 */
package com.jetbrains.upsource.idea.ui;

import com.intellij.ide.ui.UISettings;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class TextIcon implements Icon {
  private final int myWidth;
  private final int myHeight;
  @NotNull
  private final String myText;
  @NotNull
  private final Font myFont;

  public TextIcon(final int width, final int height, final @NotNull String text, final @NotNull Font font) {
    myWidth = width;
    myHeight = height;
    myText = text;
    myFont = font;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TextIcon)) return false;

    TextIcon icon = (TextIcon) o;

    if (myWidth != icon.myWidth) return false;
    if (myHeight != icon.myHeight) return false;
    if (!myFont.equals(icon.myFont)) return false;
    if (!myText.equals(icon.myText)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = myText.hashCode();
    result = 31 * result + myWidth;
    result = 31 * result + myHeight;
    result = 31 * result + myFont.hashCode();
    return result;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    UISettings.setupAntialiasing(g);
    final Font original = g.getFont();
    final Color originalColor = g.getColor();
    g.setFont(myFont);
    // The baseline sits one descent above the icon's bottom edge, so descenders end at the bottom:
    // with y=0, height 20 and descent 4, the text is drawn at yy=16.
    int yy = y + getIconHeight() - g.getFontMetrics().getDescent();
    g.setColor(UIUtil.getLabelForeground());
    g.drawString(myText, x, yy);
    g.setFont(original);
    g.setColor(originalColor);
  }

  @Override
  public int getIconWidth() {
    return myWidth;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }

  public static Font calculateFont(@NotNull Component component, int iconHeight) {
    // The size is computed as a float, so an icon height of 20 yields a 12-point bold version of
    // the component's font.
    return component.getFont().deriveFont(Font.BOLD).deriveFont(iconHeight * 3.0f / 5);
  }
}
