// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptorFactory {
  public static FileChooserDescriptor createSingleFolderDescriptor() { return new FileChooserDescriptor(false, true); }
}
