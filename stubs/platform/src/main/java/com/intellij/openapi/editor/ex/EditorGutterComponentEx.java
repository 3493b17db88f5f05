// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.GutterIconRenderer;

import javax.swing.JComponent;
import java.awt.Point;

public abstract class EditorGutterComponentEx extends JComponent {
  public abstract Point getCenterPoint(GutterIconRenderer renderer);
}
