// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  public static FileEditorManager getInstance(Project project) {
    return ServiceManager.getService(project, FileEditorManager.class);
  }

  public FileEditor[] getAllEditors() { return new FileEditor[0]; }

  public FileEditor[] getSelectedEditors() { return new FileEditor[0]; }

  public FileEditor getSelectedEditor(VirtualFile file) { return null; }
}
