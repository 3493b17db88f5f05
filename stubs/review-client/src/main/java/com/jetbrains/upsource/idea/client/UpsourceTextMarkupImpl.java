// Stand-in client library of the review server: a highlighted range as the server sends it, its style ("keyword", "string", "comment") drawn here.
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;

import java.awt.Color;
import java.awt.Font;

public class UpsourceTextMarkupImpl extends UpsourceTextMarkup {
  int start;
  int end;
  String style;

  @Override
  public TextRange getRange() { return new TextRange(start, end); }

  @Override
  public TextAttributes getAttributes() {
    return "keyword".equals(style) ? new TextAttributes(new Color(0x000080), null, null, null, Font.BOLD)
         : new TextAttributes("string".equals(style) ? new Color(0x008000) : Color.GRAY, null, null, null, "comment".equals(style) ? Font.ITALIC : Font.PLAIN);
  }
}
