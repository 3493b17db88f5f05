// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import com.intellij.openapi.vfs.VirtualFile;

public class CommitId {
  private final Hash myHash;
  private final VirtualFile myRoot;

  public CommitId(Hash hash, VirtualFile root) {
    myHash = hash;
    myRoot = root;
  }

  public Hash getHash() { return myHash; }

  public VirtualFile getRoot() { return myRoot; }
}
