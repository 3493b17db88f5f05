// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);

  void append(String fragment, SimpleTextAttributes attributes, Object tag);
}
