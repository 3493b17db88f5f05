// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.cef.callback;

public interface CefMenuModel {
  void clear();
}
