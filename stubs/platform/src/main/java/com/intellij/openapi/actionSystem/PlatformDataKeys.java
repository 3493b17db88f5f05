// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.CopyProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;

import java.awt.Component;

public class PlatformDataKeys {
  public static final DataKey<Project> PROJECT = CommonDataKeys.PROJECT;
  public static final DataKey<Editor> EDITOR = CommonDataKeys.EDITOR;
  public static final DataKey<VirtualFile> VIRTUAL_FILE = CommonDataKeys.VIRTUAL_FILE;
  public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
  public static final DataKey<CopyProvider> COPY_PROVIDER = DataKey.create("copyProvider");
  public static final DataKey<ToolWindow> TOOL_WINDOW = DataKey.create("TOOL_WINDOW");
}
