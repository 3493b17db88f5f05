// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import java.util.function.Function;

public class JBCefJSQuery implements Disposable {
  public static JBCefJSQuery create(JBCefBrowser browser) { return new JBCefJSQuery(); }

  public void addHandler(Function<String, Response> handler) {}

  /**
   * Gives empty text here, where the real query gives JavaScript.
   */
  public String inject(String queryResult) { return ""; }

  @Override
  public void dispose() {}

  public static class Response {
  }
}
