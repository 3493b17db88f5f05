// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JComponent;

public class SimpleColoredComponent extends JComponent implements ColoredTextContainer {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  @Override
  public void append(String fragment, SimpleTextAttributes attributes) {
    myFragments.add(fragment);
    myAttributes.add(attributes);
    repaint();
  }

  /**
   * The tag is dropped here, while the real component keeps a tag per fragment, so clicking a
   * tagged fragment does nothing in this stub.
   */
  @Override
  public void append(String fragment, SimpleTextAttributes attributes, Object tag) { append(fragment, attributes); }

  public void clear() {
    myFragments.clear();
    myAttributes.clear();
    repaint();
  }

  public ColoredIterator iterator() { return new ColoredIterator(); }

  private Font font(SimpleTextAttributes a) { return getFont().deriveFont(a.getStyle() & (Font.BOLD | Font.ITALIC)); }

  @Override
  public Dimension getPreferredSize() {
    Insets in = getInsets();
    int w = 0;
    for (int i = 0; i < myFragments.size(); i++) w += getFontMetrics(font(myAttributes.get(i))).stringWidth(myFragments.get(i));
    return new Dimension(w + in.left + in.right, getFontMetrics(getFont()).getHeight() + in.top + in.bottom);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    Insets in = getInsets();
    int x = in.left;
    for (int i = 0; i < myFragments.size(); i++) {
      SimpleTextAttributes a = myAttributes.get(i);
      g.setFont(font(a));
      FontMetrics fm = g.getFontMetrics();
      int w = fm.stringWidth(myFragments.get(i)), y = in.top + fm.getAscent();
      if (a.getBgColor() != null) {
        g.setColor(a.getBgColor());
        g.fillRect(x, in.top, w, fm.getHeight());
      }
      g.setColor(a.getFgColor() != null ? a.getFgColor() : getForeground());
      g.drawString(myFragments.get(i), x, y);
      if ((a.getStyle() & SimpleTextAttributes.STYLE_UNDERLINE) != 0) g.drawLine(x, y + 1, x + w, y + 1);
      x += w;
    }
  }

  public class ColoredIterator implements Iterator<String> {
    private int myIndex = -1;

    @Override
    public boolean hasNext() { return myIndex + 1 < myFragments.size(); }

    @Override
    public String next() { return myFragments.get(++myIndex); }

    public SimpleTextAttributes getTextAttributes() { return myAttributes.get(myIndex); }

    public void split(int offset, SimpleTextAttributes attributes) {
      String text = myFragments.get(myIndex);
      if (offset < text.length()) {
        myFragments.set(myIndex, text.substring(0, offset));
        myFragments.add(myIndex + 1, text.substring(offset));
        myAttributes.add(myIndex + 1, myAttributes.get(myIndex));
      }
      myAttributes.set(myIndex, attributes);
    }
  }

  public static class BrowserLauncherTag {
    /**
     * The URL is ignored here; the real tag opens it in a browser when its fragment is clicked.
     */
    public BrowserLauncherTag(String url) {}
  }
}
