/*
 * Transparent fixed-size panel that paints an avatar image, optionally with a small icon in the
 * bottom-left corner and a filled colored circle near the image's bottom-right. The preferred,
 * minimum and maximum sizes are all set to one dimension, so layouts cannot stretch it. Each
 * setter stores its value and calls repaint, so paintComponent always draws the current
 * combination.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.util.JBHiDPIScaledImage;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvatarComponent extends JPanel {
  public static final int DEFAULT_SIZE = JBUI.scale(20);
  public static final int MARK_CIRCLE_SIZE = JBUI.scale(6);
  private BufferedImage myImage;
  private Icon myMarkIcon;
  private Color myMarkCircleColor;
  private final int myOffsetX;

  public AvatarComponent() {
    this(DEFAULT_SIZE);
  }

  public AvatarComponent(int size){
    // Starts from the AvatarsCache default avatar at the requested size, with no horizontal
    // offset.
    this(AvatarsCache.getInstance().getDefaultAvatar(size, size), new Dimension(size, size), 0);
  }

  public AvatarComponent(@NotNull BufferedImage image, @NotNull Dimension d, int offsetX) {
    super(new BorderLayout());
    setOpaque(false);
    myImage = image;
    setPreferredSize(d);
    setMaximumSize(d);
    setMinimumSize(d);
    myOffsetX = offsetX;
  }

  public void setImage(@NotNull BufferedImage image) {
    myImage = image;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setPaintMode();
    final Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    UIUtil.drawImage(g, myImage, myOffsetX, 0, null);
    if (myMarkIcon != null) {
      g.setColor(getBackground());
      // A background-colored rounded rectangle one pixel larger than the icon is filled first, so
      // the avatar does not show through around the icon.
      g2d.fill(new RoundRectangle2D.Double(0d, getHeight() - myMarkIcon.getIconHeight()-1, myMarkIcon.getIconWidth()+1, myMarkIcon.getIconHeight()+1, 2d, 2d));
      myMarkIcon.paintIcon(null, g, 1, getHeight() - myMarkIcon.getIconHeight()-1);
    }
    if (myMarkCircleColor != null) {
      g.setColor(myMarkCircleColor);
      // A JBHiDPIScaledImage reports its height in raw pixels; dividing by its scale gives the
      // logical height, e.g. 40 pixels at scale 2.0 gives 20.
      final int imageRealHeight = myImage instanceof JBHiDPIScaledImage 
                                  ? (int)Math.round(myImage.getHeight() / ((JBHiDPIScaledImage) myImage).getScale())
                                  : myImage.getHeight();
      // The circle's right edge is 2 pixels in from the component's right side and its bottom 2
      // pixels above the image's bottom.
      g2d.fill(new Ellipse2D.Double(getWidth() - MARK_CIRCLE_SIZE - 2, imageRealHeight - MARK_CIRCLE_SIZE - 2, 
                                    MARK_CIRCLE_SIZE, MARK_CIRCLE_SIZE));
    }
  }

  public void setMarkIcon(@Nullable Icon icon) {
    myMarkIcon = icon;
    repaint();
  }

  public void setMarkCircle(@Nullable Color circleColor) {
    myMarkCircleColor = circleColor;
    repaint();
  }
}
