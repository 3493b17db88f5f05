// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.jcef;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;

public class JBCefClient {
  /**
   * The handlers are dropped here, so none is ever called.
   */
  public void addLoadHandler(CefLoadHandlerAdapter handler, CefBrowser browser) {}

  public void removeLoadHandler(CefLoadHandlerAdapter handler, CefBrowser browser) {}

  public void addRequestHandler(CefRequestHandlerAdapter handler, CefBrowser browser) {}

  public void removeRequestHandler(CefRequestHandlerAdapter handler, CefBrowser browser) {}
}
