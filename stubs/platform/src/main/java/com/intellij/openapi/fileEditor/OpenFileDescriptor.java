// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
  private final VirtualFile myFile;
  private final String myPosition;

  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    myFile = file;
    myPosition = "offset " + offset;
  }

  public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
    myFile = file;
    myPosition = "line " + (line + 1) + ", column " + (column + 1);
  }

  public void navigate(boolean requestFocus) { System.out.println("Open " + myFile.getPath() + " at " + myPosition); }
}
