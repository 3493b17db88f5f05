// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.AsyncProcessIcon;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class LoadingDecorator {
  private final JLayeredPane myPane = new JLayeredPane() {
    @Override
    public void doLayout() { for (Component c : getComponents()) c.setBounds(0, 0, getWidth(), getHeight()); }

    @Override
    public java.awt.Dimension getPreferredSize() { return myContent.getPreferredSize(); }
  };
  private final JComponent myContent;
  private final NonOpaquePanel myLayer = new NonOpaquePanel();
  private final Timer myTimer;

  public LoadingDecorator(JComponent content, Disposable parent, int startDelayMs) {
    myContent = content;
    AsyncProcessIcon icon = new AsyncProcessIcon("Loading");
    Disposer.register(parent, icon);
    customizeLoadingLayer(myLayer, new JLabel("Loading..."), icon);
    myLayer.setVisible(false);
    myPane.add(content, JLayeredPane.DEFAULT_LAYER);
    myPane.add(myLayer, JLayeredPane.POPUP_LAYER);
    myTimer = new Timer(Math.max(startDelayMs, 1), e -> myLayer.setVisible(true));
    myTimer.setRepeats(false);
    Disposer.register(parent, myTimer::stop);
  }

  protected NonOpaquePanel customizeLoadingLayer(JPanel parent, JLabel text, AsyncProcessIcon icon) {
    parent.setLayout(new GridBagLayout());
    NonOpaquePanel panel = new NonOpaquePanel(new BorderLayout(4, 0));
    panel.add(icon, BorderLayout.WEST);
    panel.add(text, BorderLayout.CENTER);
    parent.add(panel);
    return panel;
  }

  public JComponent getComponent() { return myPane; }

  /**
   * takeSnapshot is ignored, whereas the IDE's decorator can paint a snapshot of the content under
   * the loading layer.
   */
  public void startLoading(boolean takeSnapshot) { myTimer.restart(); }

  /**
   * Hides the layer at once with no fade-out, unlike the IDE's decorator.
   */
  public void stopLoading() {
    myTimer.stop();
    myLayer.setVisible(false);
  }
}
