/*
 * Turns mouse activity over HTML links in a text pane into a cursor change and a link activation.
 * A subclass says which JTextPane and point an event maps to, and may filter events through
 * shouldHandleEvent. install attaches the handler to a component as a motion listener and as a
 * click listener. On a move, the character under the pointer is resolved to its anchor's href to
 * choose a hand or default cursor. On a left click, the same href goes to doActivateLink.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.util.Pair;
import com.intellij.ui.ClickListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HyperlinkHandler extends MouseMotionAdapter {
  @Nullable
  protected abstract Pair<JTextPane, Point> findTextPaneAndPoint(@NotNull MouseEvent e);

  protected boolean shouldHandleEvent(@NotNull MouseEvent e) {
    return true;
  }

  public boolean handleMouseClick(@NotNull MouseEvent e) {
    // Only the left button counts; right clicks and filtered events report false, so they are left
    // for other handlers.
    if (!SwingUtilities.isLeftMouseButton(e) || !shouldHandleEvent(e)) return false;

    Pair<JTextPane, Point> textPaneAndPoint = findTextPaneAndPoint(e);
    if (textPaneAndPoint == null) return false;

    int offset = textPaneAndPoint.getFirst().viewToModel(textPaneAndPoint.getSecond());
    Document document = textPaneAndPoint.getFirst().getDocument();

    if (offset >= 0 && document instanceof HTMLDocument) {
      Element elem = ((HTMLDocument)document).getCharacterElement(offset);
      // Inline anchor attributes are stored under the A tag as a nested attribute set; the href is
      // read from that set.
      AttributeSet aSet = (AttributeSet)elem.getAttributes().getAttribute(HTML.Tag.A);
      String url = aSet == null ? null : (String)aSet.getAttribute(HTML.Attribute.HREF);
      if (url != null) {
        doActivateLink(url);
        // True tells the click listener the click was handled.
        return true;
      }
    }

    return false;
  }

  public static void install(@NotNull Component component, @NotNull final HyperlinkHandler handler) {
    component.addMouseMotionListener(handler);
    new ClickListener() {
      @Override
      public boolean onClick(@NotNull MouseEvent event, int clickCount) {
        // The boolean from handleMouseClick becomes the click listener's result.
        return handler.handleMouseClick(event);
      }
    }.installOn(component);
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    Component component = e.getComponent();
    if (component == null) return;

    if (!shouldHandleEvent(e)) return;

    // The default is applied whenever no link is found, so leaving a link restores the normal
    // cursor.
    Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    Pair<JTextPane, Point> textPaneAndPoint = findTextPaneAndPoint(e);
    if (textPaneAndPoint != null) {
      JTextPane textPane = textPaneAndPoint.getFirst();
      Point point = textPaneAndPoint.getSecond();

      Position.Bias[] biasRet = new Position.Bias[1];
      int offset = textPane.getUI().viewToModel(textPane, point, biasRet);

      // A backward bias means the point sits after the preceding character, so that character is
      // the one under the pointer. For example, offset 5 with a backward bias checks character 4.
      if (biasRet[0] == Position.Bias.Backward && offset > 0) offset--;

      Document document = textPane.getDocument();

      if (offset >= 0 && document instanceof HTMLDocument) {
        Element elem = ((HTMLDocument)document).getCharacterElement(offset);
        if (elem != null && doesElementContainLocation(textPane, elem, offset, point)) {
          AttributeSet aSet = (AttributeSet)elem.getAttributes().getAttribute(HTML.Tag.A);
          String url = aSet == null ? null : (String)aSet.getAttribute(HTML.Attribute.HREF);
          if (url != null) {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
          }
        }
      }
    }

    // Predefined cursors are shared instances, so comparing by identity skips redundant setCursor
    // calls.
    if (component.getCursor() != cursor) {
      component.setCursor(cursor);
    }
  }

  /**
   * Returns false only when the offset is a non-zero element start and the point lies outside the
   * box spanning the element's start and end positions. That case covers points mapped to an
   * element start while lying outside the element's area, such as past the end of the previous
   * line.
   */
  private boolean doesElementContainLocation(@NotNull JTextPane textPane, @NotNull Element elem, int offset, @NotNull Point point) {
    if (offset > 0 && elem.getStartOffset() == offset) {
      // check if the location is really in the area under the first characters in an inline element
      try {
        Rectangle startRect = textPane.getUI().modelToView(textPane, offset, Position.Bias.Forward);

        if (startRect == null) return false;

        Rectangle endRect = textPane.getUI().modelToView(textPane, elem.getEndOffset(), Position.Bias.Backward);
        if (endRect != null) {
          // The start rectangle is widened to cover the end position, so the contains check tests
          // the element's span.
          startRect.add(endRect);
        }
        if (!startRect.contains(point)) return false;
      }
      catch (BadLocationException ex) {
        // treat the location as contained in the element
      }
    }

    return true;
  }

  /**
   * Receives the raw href value, uninterpreted.
   */
  protected abstract void doActivateLink(@NotNull String link);
}
