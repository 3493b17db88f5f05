// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;

public class JBCefBrowser implements Disposable {
  private final JPanel myComponent = new JPanel();
  private final JBCefClient myClient = new JBCefClient();
  private final CefBrowser myCefBrowser = new CefBrowser();

  public JComponent getComponent() { return myComponent; }

  public JBCefClient getJbCefClient() { return myClient; }

  public CefBrowser getCefBrowser() { return myCefBrowser; }

  /**
   * Does nothing here, and the component is an empty panel, while the real browser renders the
   * HTML.
   */
  public void loadHTML(String html) {}

  @Override
  public void dispose() {}

  protected DefaultCefContextMenuHandler createDefaultContextMenuHandler() { return new DefaultCefContextMenuHandler(false); }

  public static class DefaultCefContextMenuHandler {
    public DefaultCefContextMenuHandler(boolean isInspectorEnabled) {}

    public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {}
  }
}
