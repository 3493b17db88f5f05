// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.markup;

public interface HighlighterLayer {
  int SYNTAX = 1000;
  int ADDITIONAL_SYNTAX = 1010;
  int WARNING = 3000;
  int ERROR = 4000;
}
