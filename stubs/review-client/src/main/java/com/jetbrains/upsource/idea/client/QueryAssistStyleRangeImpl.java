// Stand-in client library of the review server: a styled part of a query as the server sends it; its style ("field", "value", "keyword", "text", "error") drawn here.
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

public class QueryAssistStyleRangeImpl extends QueryAssistStyleRange {
  int start;
  int length;
  String style;

  @Override
  public int getStart() { return start; }

  @Override
  public int getLength() { return length; }

  @Override
  public TextAttributes getTextAttributes() {
    switch (style) {
      case "field": return new TextAttributes(new Color(0x000080), new Color(0xDCE6FA), null, null, Font.BOLD);
      case "value": return new TextAttributes(new Color(0x006400), new Color(0xDCF5DC), null, null, Font.PLAIN);
      case "keyword": return new TextAttributes(new Color(0x000080), new Color(0xEEEEEE), null, null, Font.BOLD);
      case "error": return new TextAttributes(Color.RED, null, Color.RED, EffectType.WAVE_UNDERSCORE, Font.PLAIN);
      default: return new TextAttributes(null, null, null, null, Font.PLAIN);
    }
  }
}
