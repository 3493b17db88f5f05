// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;

public abstract class DiffExtension {
  public abstract void onViewerCreated(FrameDiffTool.DiffViewer viewer, DiffContext context, DiffRequest request);
}
