// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class ScrollToTheEndToolbarAction extends AnAction {
}
