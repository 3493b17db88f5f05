// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.perforce;

public class ExecResult {
  private final String myStdout;

  public ExecResult(String stdout) { myStdout = stdout; }

  public String getStdout() { return myStdout; }
}
