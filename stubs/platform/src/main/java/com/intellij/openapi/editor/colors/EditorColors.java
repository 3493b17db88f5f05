// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
  TextAttributesKey TEXT_SEARCH_RESULT_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("TEXT_SEARCH_RESULT_ATTRIBUTES");
}
