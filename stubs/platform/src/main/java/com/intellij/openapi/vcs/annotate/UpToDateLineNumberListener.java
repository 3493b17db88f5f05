// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.annotate;

public interface UpToDateLineNumberListener {
  void consume(int line);
}
