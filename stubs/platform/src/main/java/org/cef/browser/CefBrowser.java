// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.cef.browser;

/**
 * getUrl always gives an empty string and executeJavaScript does nothing in this stub, unlike
 * JCEF, where they return the loaded URL and run the script in the page.
 */
public class CefBrowser {
  public String getUrl() { return ""; }

  public void executeJavaScript(String code, String url, int line) {}
}
