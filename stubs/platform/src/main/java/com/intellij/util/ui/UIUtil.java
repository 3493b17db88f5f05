// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

public class UIUtil {
  public static final String KEEP_BORDER_SIDES = "KEEP_BORDER_SIDES";
  public static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

  public enum FontSize {
    SMALL
  }

  /**
   * This is always false here; the platform reports true while the Darcula theme is on.
   */
  public static boolean isUnderDarcula() { return false; }

  /**
   * This is always false here; the platform reports true on HiDPI (Retina) displays.
   */
  public static boolean isRetina() { return false; }

  private static Color color(String key, Color fallback) {
    Color c = UIManager.getColor(key);
    return c != null ? c : fallback;
  }

  public static Color getPanelBackground() { return color("Panel.background", Color.LIGHT_GRAY); }

  public static Color getListBackground() { return color("List.background", Color.WHITE); }

  public static Color getListSelectionBackground() { return color("List.selectionBackground", Color.BLUE); }

  public static Color getListForeground(boolean selected) {
    return selected ? color("List.selectionForeground", Color.WHITE) : color("List.foreground", Color.BLACK);
  }

  public static Color getDecoratedRowColor() { return new Color(0xf5f5f5); }

  public static Color getTextFieldBackground() { return color("TextField.background", Color.WHITE); }

  public static Color getLabelForeground() { return color("Label.foreground", Color.BLACK); }

  public static Color getLabelDisabledForeground() { return color("Label.disabledForeground", Color.GRAY); }

  public static Color getInactiveTextColor() { return color("textInactiveText", Color.GRAY); }

  public static Font getLabelFont() {
    Font f = UIManager.getFont("Label.font");
    return f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 12);
  }

  public static Font getLabelFont(FontSize size) {
    Font f = getLabelFont();
    return f.deriveFont(f.getSize2D() - 2);
  }

  public static Font getListFont() {
    Font f = UIManager.getFont("List.font");
    return f != null ? f : getLabelFont();
  }

  public static String getCssFontDeclaration(Font font) {
    return "<style>body, p, div, td {font-family: '" + font.getFamily() + "'; font-size: " + font.getSize() + "pt;}</style>";
  }

  /**
   * This is a plain Swing kit; the platform's kit carries the IDE's own styles.
   */
  public static HTMLEditorKit getHTMLEditorKit() { return new HTMLEditorKit(); }

  /**
   * These three use the Java option-pane icons instead of the IDE's balloon icons.
   */
  public static Icon getBalloonInformationIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }

  public static Icon getBalloonWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }

  public static Icon getBalloonErrorIcon() { return UIManager.getIcon("OptionPane.errorIcon"); }

  public static BufferedImage createImage(int width, int height, int type) { return new BufferedImage(width, height, type); }

  public static void drawImage(Graphics g, Image image, int x, int y, ImageObserver observer) { g.drawImage(image, x, y, observer); }

  /**
   * This checks Control on every system; the platform checks Meta (Command) on macOS.
   */
  public static boolean isControlKeyDown(MouseEvent e) { return e.isControlDown(); }

  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  public static <T> T getParentOfType(Class<T> type, Component component) {
    for (Component c = component; c != null; c = c.getParent()) if (type.isInstance(c)) return type.cast(c);
    return null;
  }

  public static <T> T findComponentOfType(JComponent parent, Class<T> type) {
    for (Component c : uiTraverser(parent)) if (type.isInstance(c)) return type.cast(c);
    return null;
  }

  public static JRootPane getRootPane(Component component) { return SwingUtilities.getRootPane(component); }

  public static Point getLocationOnScreen(Component component) { return component.isShowing() ? component.getLocationOnScreen() : null; }

  public static boolean isAncestor(Component ancestor, Component descendant) {
    return descendant != null && SwingUtilities.isDescendingFrom(descendant, ancestor);
  }

  public static void setEnabled(Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof Container) {
      for (Component c : ((Container)component).getComponents()) setEnabled(c, enabled, true);
    }
  }

  public static Traverser uiTraverser(Component root) {
    Traverser result = new Traverser();
    if (root != null) result.collect(root);
    return result;
  }

  public static class Traverser extends ArrayList<Component> {
    private void collect(Component c) {
      add(c);
      if (c instanceof Container) for (Component child : ((Container)c).getComponents()) collect(child);
    }

    public <T> List<T> filter(Class<T> type) {
      List<T> result = new ArrayList<>();
      for (Component c : this) if (type.isInstance(c)) result.add(type.cast(c));
      return result;
    }
  }
}
