// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

public class VcsContextFactory {
  private static final VcsContextFactory INSTANCE = new VcsContextFactory();

  public static final class SERVICE {
    public static VcsContextFactory getInstance() { return INSTANCE; }
  }

  public FilePath createFilePathOn(VirtualFile file) { return VcsUtil.getFilePath(file); }
}
