// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface FrameDiffTool {
  interface DiffViewer extends Disposable {
    JComponent getComponent();
  }
}
