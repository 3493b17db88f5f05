// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.tools.util;

import com.intellij.diff.DiffContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;

public interface DiffDataKeys {
  DataKey<Editor> CURRENT_EDITOR = DataKey.create("diff_current_editor");
  DataKey<DiffContext> DIFF_CONTEXT = DataKey.create("diff_context");
}
