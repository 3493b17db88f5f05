// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import com.intellij.openapi.Disposable;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.JComponent;
import javax.swing.Timer;

public class AsyncProcessIcon extends JComponent implements Disposable {
  private final Timer myTimer = new Timer(100, e -> repaint());
  private final int mySize;

  /**
   * The name is unused here, and the spinner is a drawn arc rather than the platform's icon
   * frames.
   */
  public AsyncProcessIcon(String name) { this(name, 16); }

  private AsyncProcessIcon(String name, int size) {
    mySize = size;
    setOpaque(false);
  }

  @Override
  public Dimension getPreferredSize() { return new Dimension(mySize, mySize); }

  @Override
  public void addNotify() {
    super.addNotify();
    myTimer.start();
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    myTimer.stop();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(UIUtil.getInactiveTextColor());
    g2.setStroke(new BasicStroke(mySize / 8f));
    int angle = (int)(System.currentTimeMillis() / 100 % 12) * -30;
    g2.drawArc(mySize / 8, mySize / 8, mySize * 3 / 4, mySize * 3 / 4, angle, 270);
    g2.dispose();
  }

  @Override
  public void dispose() { myTimer.stop(); }

  public static class Big extends AsyncProcessIcon {
    public Big(String name) { super(name, 32); }
  }
}
