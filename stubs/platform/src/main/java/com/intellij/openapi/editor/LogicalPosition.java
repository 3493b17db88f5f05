// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

public class LogicalPosition {
  /**
   * There is no equals here, so two positions with the same line and column are unequal under
   * equals, unlike the platform's LogicalPosition.
   */
  public final int line;
  public final int column;

  public LogicalPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }
}
