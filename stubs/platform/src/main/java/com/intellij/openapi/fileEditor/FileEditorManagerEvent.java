// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Only the new file and editor are kept; the platform's event also carries the old ones and the
 * manager.
 */
public class FileEditorManagerEvent {
  private final VirtualFile myNewFile;
  private final FileEditor myNewEditor;

  public FileEditorManagerEvent(VirtualFile newFile, FileEditor newEditor) {
    myNewFile = newFile;
    myNewEditor = newEditor;
  }

  public VirtualFile getNewFile() { return myNewFile; }

  public FileEditor getNewEditor() { return myNewEditor; }
}
