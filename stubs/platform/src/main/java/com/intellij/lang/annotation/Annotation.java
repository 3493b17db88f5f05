// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.lang.annotation;

public class Annotation {
  public final String tooltip;

  /**
   * Only the tooltip is kept; offsets, severity and message are dropped.
   */
  public Annotation(int startOffset, int endOffset, HighlightSeverity severity, String message, String tooltip) {
    this.tooltip = tooltip;
  }
}
