// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  void moveToLogicalPosition(LogicalPosition pos);

  void removeSecondaryCarets();
}
