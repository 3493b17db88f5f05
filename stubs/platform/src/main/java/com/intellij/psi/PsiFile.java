// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement, UserDataHolder {
  String getText();

  VirtualFile getVirtualFile();
}
