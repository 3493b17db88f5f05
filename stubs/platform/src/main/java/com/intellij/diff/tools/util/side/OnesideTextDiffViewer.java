// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.tools.util.side;

import com.intellij.diff.tools.util.base.DiffViewerBase;
import com.intellij.openapi.editor.ex.EditorEx;

public interface OnesideTextDiffViewer extends DiffViewerBase {
  EditorEx getEditor();
}
