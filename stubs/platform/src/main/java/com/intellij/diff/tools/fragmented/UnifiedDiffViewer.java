// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.tools.fragmented;

import com.intellij.diff.tools.util.base.DiffViewerBase;
import com.intellij.diff.util.Side;
import com.intellij.openapi.editor.ex.EditorEx;

/**
 * An interface here, while in the IDE UnifiedDiffViewer is a class.
 */
public interface UnifiedDiffViewer extends DiffViewerBase {
  EditorEx getEditor();

  int transferLineFromOnesideStrict(Side side, int line);

  int transferLineToOnesideStrict(Side side, int line);
}
