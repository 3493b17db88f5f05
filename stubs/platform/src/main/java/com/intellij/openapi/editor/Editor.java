// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor extends UserDataHolder {
  Document getDocument();

  boolean isDisposed();

  Project getProject();

  JComponent getComponent();

  JComponent getContentComponent();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();

  ScrollingModel getScrollingModel();

  SoftWrapModel getSoftWrapModel();

  MarkupModel getMarkupModel();

  void addEditorMouseMotionListener(EditorMouseMotionListener listener);

  int logicalPositionToOffset(LogicalPosition pos);

  LogicalPosition offsetToLogicalPosition(int offset);

  Point logicalPositionToXY(LogicalPosition pos);

  VisualPosition xyToVisualPosition(Point p);

  LogicalPosition visualToLogicalPosition(VisualPosition pos);
}
