// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.markup;

/**
 * Only two effects here; the platform's enum also has boxed, strikeout and other effects.
 */
public enum EffectType {
  LINE_UNDERSCORE, WAVE_UNDERSCORE
}
