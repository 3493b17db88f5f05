// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
  /**
   * Background and effect colors are ignored here; the platform paints with them.
   */
  public HyperlinkLabel(String text, Color textForegroundColor, Color textBackgroundColor, Color textEffectColor) {
    setHyperlinkText("", text, "");
    if (textForegroundColor != null) setForeground(textForegroundColor);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        HyperlinkEvent event = new HyperlinkEvent(HyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null);
        for (HyperlinkListener l : listenerList.getListeners(HyperlinkListener.class)) l.hyperlinkUpdate(event);
      }
    });
  }

  public void setHyperlinkText(String beforeLinkText, String linkText, String afterLinkText) {
    setText("<html>" + beforeLinkText + "<u>" + linkText + "</u>" + afterLinkText + "</html>");
  }

  public void addHyperlinkListener(HyperlinkListener listener) { listenerList.add(HyperlinkListener.class, listener); }
}
