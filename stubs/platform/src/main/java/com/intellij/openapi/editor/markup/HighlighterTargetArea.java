// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea {
  EXACT_RANGE, LINES_IN_RANGE
}
