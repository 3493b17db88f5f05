// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EditorColorsScheme {
  final Map<String, TextAttributes> myAttributes = new HashMap<>();
  /** The names whose attributes were set (on a color page), which are kept. */
  final Set<String> mySet = new TreeSet<>();

  public EditorColorsScheme() {
    myAttributes.put(CodeInsightColors.HYPERLINK_ATTRIBUTES.myName,
                     new TextAttributes(Color.BLUE, null, Color.BLUE, EffectType.LINE_UNDERSCORE, Font.PLAIN));
    myAttributes.put(CodeInsightColors.WARNINGS_ATTRIBUTES.myName,
                     new TextAttributes(null, null, Color.ORANGE, EffectType.WAVE_UNDERSCORE, Font.PLAIN));
    myAttributes.put(EditorColors.TEXT_SEARCH_RESULT_ATTRIBUTES.myName,
                     new TextAttributes(null, new Color(0xCCCCFF), null, null, Font.PLAIN));
  }

  public TextAttributes getAttributes(TextAttributesKey key) {
    for (TextAttributesKey k = key; k != null; k = k.myFallback) {
      TextAttributes attributes = myAttributes.get(k.myName);
      if (attributes != null) return attributes;
    }
    return null;
  }

  public void setAttributes(TextAttributesKey key, TextAttributes attributes) {
    myAttributes.put(key.myName, attributes);
    mySet.add(key.myName);
  }

  /**
   * The background is fixed white here and the font size on the next line is fixed at 12, while
   * the platform takes both from the chosen scheme.
   */
  public Color getDefaultBackground() { return Color.WHITE; }

  public int getEditorFontSize() { return 12; }

  /**
   * The font type is ignored and a plain font is always returned, while the platform gives a bold
   * or italic font for those types.
   */
  public Font getFont(EditorFontType fontType) { return new Font(Font.MONOSPACED, Font.PLAIN, getEditorFontSize()); }

  public FontPreferences getFontPreferences() { return new FontPreferences(); }
}
