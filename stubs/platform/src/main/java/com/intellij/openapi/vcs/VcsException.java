// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
  public VcsException(String message) { super(message); }

  public VcsException(Throwable cause) { super(cause); }
}
