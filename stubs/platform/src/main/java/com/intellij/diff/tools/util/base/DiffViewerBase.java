// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.tools.util.base;

import com.intellij.diff.FrameDiffTool;

public interface DiffViewerBase extends FrameDiffTool.DiffViewer {
  void scheduleRediff();
}
