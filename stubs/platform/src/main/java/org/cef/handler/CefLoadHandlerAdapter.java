// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public abstract class CefLoadHandlerAdapter {
  public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {}
}
