// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

public interface RangeMarker {
  int getStartOffset();

  int getEndOffset();

  boolean isValid();

  void dispose();
}
