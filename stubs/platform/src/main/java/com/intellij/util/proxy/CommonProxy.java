// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class CommonProxy {
  private static final CommonProxy ourInstance = new CommonProxy();

  public static CommonProxy getInstance() { return ourInstance; }

  /**
   * This asks the JVM's default selector, not the IDE's own proxy settings.
   */
  public List<Proxy> select(URI uri) { return ProxySelector.getDefault().select(uri); }
}
