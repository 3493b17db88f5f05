// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.tools.util.text;

public class LineOffsetsUtil {
  public static LineOffsets create(CharSequence text) { return new LineOffsets(text); }
}
