// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;
import javax.swing.event.HyperlinkEvent;

public class BrowserHyperlinkListener extends HyperlinkAdapter {
  public static final BrowserHyperlinkListener INSTANCE = new BrowserHyperlinkListener();

  @Override
  protected void hyperlinkActivated(HyperlinkEvent e) {
    BrowserUtil.open(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
  }
}
