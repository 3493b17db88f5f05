// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
  private final Project myProject;
  final VirtualFile myFile;
  final int myOffset;
  final int myLine;
  final int myColumn;

  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    this(project, file, offset, -1, 0);
  }

  public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
    this(project, file, -1, line, column);
  }

  private OpenFileDescriptor(Project project, VirtualFile file, int offset, int line, int column) {
    myProject = project;
    myFile = file;
    myOffset = offset;
    myLine = line;
    myColumn = column;
  }

  public void navigate(boolean requestFocus) { FileEditorManager.getInstance(myProject).openTextEditor(this, requestFocus); }
}
